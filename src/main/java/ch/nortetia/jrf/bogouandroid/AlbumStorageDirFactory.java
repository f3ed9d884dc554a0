package ch.nortetia.jrf.bogouandroid;

import java.io.File;

/**
 * This class is extended by other classes for providing a way to get the album storage directory.
 */
abstract class AlbumStorageDirFactory {

    /**
     * Callers treat a null result as no directory being available.
     */
    public abstract File getAlbumStorageDir(String albumName);

}
