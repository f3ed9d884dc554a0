package ch.nortetia.jrf.bogouandroid;

import android.os.Environment;

import java.io.File;

/**
 * Case folders live side by side in the Pictures folder of external storage, the folder that the
 * FileProvider paths cover.
 */
final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), albumName);
    }
}
