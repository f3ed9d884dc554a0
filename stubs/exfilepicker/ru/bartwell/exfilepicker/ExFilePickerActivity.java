/*
 * Stand-in for the ExFilePicker library (no registry reached here serves it): lists the files of
 * the extra "StartDirectory" (else the external storage root), opens a folder on a tap and returns
 * a tapped file as an ExFilePickerParcelObject; back or Cancel returns RESULT_CANCELED.
 */
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ExFilePickerActivity extends Activity implements AdapterView.OnItemClickListener {

    protected File folder;
    protected ArrayList<String> names = new ArrayList<>();
    protected ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra("StartDirectory");
        folder = start != null ? new File(start) : Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.addView(cancel);
        root.addView(list);
        setContentView(root);
        showFolder(folder);
    }

    protected void showFolder(File dir) {
        folder = dir;
        setTitle(dir.getPath());
        names.clear();
        String[] files = dir.list();
        if (files != null) names.addAll(Arrays.asList(files));
        Collections.sort(names);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = new File(folder, names.get(position));
        if (f.isDirectory()) {
            showFolder(f);
            return;
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(f.getName());
        Intent data = new Intent();
        data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerParcelObject(folder.getPath() + "/", picked));
        setResult(RESULT_OK, data);
        finish();
    }
}
