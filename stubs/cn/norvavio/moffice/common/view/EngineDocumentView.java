// Stand-in for the document engine's document view (the base of the four views that Assembly
// names): it shows the file's name and the start of its text, read from the file by DocumentText.
// A file that is missing or unreadable fails the constructor, as the engine's view fails to open it.
package cn.norvavio.moffice.common.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.norvavio.io.file.parser.DocumentText;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EngineDocumentView extends ScrollView {
    private static final int TEXT_START = 2000;

    public EngineDocumentView(Activity activity, String path, IResourceManager resource) throws IOException {
        super(activity);
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("unable to open " + path);
        }
        String text = DocumentText.pages(file).get(0);
        if (text.length() > TEXT_START) {
            text = text.substring(0, TEXT_START);
        }
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(padding, padding, padding, padding);
        page.setBackgroundColor(Color.WHITE);
        TextView name = new TextView(activity);
        name.setText(file.getName());
        name.setTextSize(20);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(Color.BLACK);
        TextView body = new TextView(activity);
        body.setText(text);
        body.setTextSize(15);
        body.setTextColor(Color.DKGRAY);
        body.setPadding(0, padding, 0, 0);
        page.addView(name);
        page.addView(body);
        setBackgroundColor(Color.WHITE);
        addView(page);
    }
}
