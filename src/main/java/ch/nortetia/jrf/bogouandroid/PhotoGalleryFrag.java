/*
 * Empty fragment whose only member is a callback interface taking a Uri.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Fragment;
import android.net.Uri;

public class PhotoGalleryFrag extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
