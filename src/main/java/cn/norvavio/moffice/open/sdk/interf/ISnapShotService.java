package cn.norvavio.moffice.open.sdk.interf;

import android.content.Context;
import android.os.RemoteException;

/**
 * Snapshot of a document's first page, offered by each engine plugin (writer, sheet,
 * presentation, PDF). The picture of width by height pixels is written to outputPath, then the
 * callback, when there is one, hears whether it worked.
 */
public interface ISnapShotService {

    void snapshot(IResourceManager resourceManager, Context context, IOfficeLiteCallback callback,
            String inputPath, String password, int width, int height, String outputPath) throws RemoteException;
}
