/*
 * Runs an OfficeFileParser off the main thread to get a document path, then hands it to the
 * listener on the main thread. The parser reports through the private callback, which stores the
 * path in the volatile field that doInBackground returns. cancel only stops delivery to the
 * listener; it does not stop the parse.
 */
package cn.norvavio.moffice.plugin.app.entrance.loading;

import android.os.AsyncTask;

import cn.norvavio.moffice.plugin.app.helper.OfficeFileParser;
import cn.norvavio.moffice.plugin.app.interf.IParseDocmentPath;

public class LoadingDocumentTask
extends AsyncTask<OfficeFileParser, Void, String> {
    private final IParseDocmentPath callback = new IParseDocmentPath(){

        @Override
        public void parse(String document) {
            LoadingDocumentTask.this.document = document;
        }
    };
    volatile String document;
    private volatile boolean isCanceled;
    private final IParseDocmentPath listener;

    public LoadingDocumentTask(IParseDocmentPath listener) {
        this.listener = listener;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    /**
     * Only the first parser is used. With none, the field is set to null and the listener gets
     * null. The field is read only after getOpenDocumentPath returns, so a path reported later is
     * not returned.
     */
    protected String doInBackground(OfficeFileParser ... parsers) {
        OfficeFileParser parser = null;
        if (parsers != null && parsers.length > 0) {
            parser = parsers[0];
        }
        if (parser == null) {
            this.callback.parse(null);
        } else {
            parser.getOpenDocumentPath(this.callback);
        }
        return this.document;
    }

    protected void onPostExecute(String document) {
        if (!this.isCanceled) {
            this.listener.parse(document);
        }
    }

}
