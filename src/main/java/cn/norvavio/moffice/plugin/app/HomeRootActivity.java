/*
 * Lists the office documents found under the Download and tencent/QQfile_recv folders of external
 * storage, newest first, and opens a tapped one in the entrance activity that matches its type. On
 * Android M and later the list is built only after WRITE_EXTERNAL_STORAGE is granted. onCreate
 * shows a dialog whose OK button requests the permission, and onRequestPermissionsResult builds
 * the list on success. The tapped file's absolute path reaches the entrance activity under
 * Define.FILEPATH. A clean button clears the cache and restarts the app after a delay.
 */
package cn.norvavio.moffice.plugin.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.plugin.app.entrance.ExcelEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.app.util.RestartAppTool;
import cn.norvavio.moffice.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeRootActivity extends Activity {

    /**
     * onRequestPermissionsResult matches this code; results for any other code are ignored.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION = 1010;
    public static final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private View mConfigView;
    private View mHookView;
    /**
     * Kept so the dialog's cancel button can dismiss it; onCreate sets it from
     * showPermissionDialog's return value.
     */
    AlertDialog mDialog;

    /**
     * Passing null makes each search start at its fixed folder under external storage. Download
     * results come before QQ results, and the combined list is empty when neither folder holds
     * documents.
     */
    private List<String> getAllFiles(String dirPath) {
        List<String> downloadFiles = getAllFiles(dirPath, "/Download");
        List<String> qqFiles =getAllFiles(dirPath,"/tencent/QQfile_recv");
        List allFiles = new ArrayList();
        if (downloadFiles!=null && downloadFiles.size()>0){
            allFiles.addAll(downloadFiles);
        }
        if(qqFiles!=null && qqFiles.size()>0)
            allFiles.addAll(qqFiles);
        return allFiles;
    }

    /**
     * Recursively collects absolute paths of files for which SystemUtil.checkAttachedViewType
     * returns neither null nor Assembly.Unknown. The type suffix is used only when dirPath is
     * null; recursive calls pass real paths, so it has no effect below the root. A missing path or
     * a plain file yields an empty list.
     */
    private List<String> getAllFiles(String dirPath,String type) {
        if (dirPath == null) {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + type;
        }
        File file = new File(dirPath);
        List list = new ArrayList();
        if (!file.exists()) {
            return list;
        }
        if (file.isDirectory()) {
            // listFiles can return null for an unreadable folder, which is then treated as empty.
            File[] fs = file.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.isDirectory()) {
                        List<String> ds = getAllFiles(f.getAbsolutePath(), type);
                        if (ds != null) {
                            list.addAll(ds);
                        }
                    } else {
                        Assembly as = SystemUtil.checkAttachedViewType(f);
                        if (as != null && as != Assembly.Unknown) {
                            list.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return list;
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listviwe);


        final List<String> files = getAllFiles(null);
        if (files != null) {
            try {
                // Sorts newest first. With f1 modified at 100 and f2 at 200, Long.compare(200,
                // 100) is positive, so f2 moves ahead. An exception from the sort is swallowed and
                // the list is shown as it stands.
                Collections.sort(files, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        try {
                            File f1 = new File(o1);
                            File f2 = new File(o2);
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        } catch (Exception e) {

                        }
                        return 0;
                    }
                });
            } catch (Exception e) {
            }
        }

        if (files != null && files.size() > 0) {
            // Only display names go to the adapter. The click handler indexes the full-path list,
            // which lines up because datas is filled in the same order as files.
            List<String> datas = new ArrayList<String>();
            for (String file : files) {
                datas.add(FileUtil.getRealFileName(file));
            }
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datas));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String file = files.get(position);
                    Intent intent = null;
                    // The type is checked again at click time. A file whose type matches none of
                    // the four entrance activities leaves intent null, and nothing starts.
                    Assembly as = SystemUtil.checkAttachedViewType(new File(file));
                    if (Assembly.Writer == as) {
                        intent = new Intent(HomeRootActivity.this, WriterEntranceActivity.class);
                    } else if (Assembly.PPT == as) {
                        intent = new Intent(HomeRootActivity.this, PPTEntranceActivity.class);
                    } else if (Assembly.Excel == as) {
                        intent = new Intent(HomeRootActivity.this, ExcelEntranceActivity.class);
                    } else if (Assembly.PDF == as) {
                        intent = new Intent(HomeRootActivity.this, PDFEntranceActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra(Define.FILEPATH, file);
                        startActivity(intent);
                    }
                }
            });
        } else {
            // With no documents, a single hint row is shown and no click listener is attached.
            List<String> datas = new ArrayList<String>() {
                {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    add("无模板数据, 请将文件放在" + path + "/Download目录下");
                }
            };
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datas));
        }
        // 清除缓存
        findViewById(R.id.view_clean).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FileUtil.clearCache(HomeRootActivity.this);
                Toast.makeText(HomeRootActivity.this.getBaseContext(), "清除dex成功, 应用即将重启", Toast.LENGTH_SHORT).show();
                // The 2000 ms delay on the main looper lets the toast show before
                // RestartAppTool.restartAPP is called with 500.
                Handler handler = new Handler(HomeRootActivity.this.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RestartAppTool.restartAPP(HomeRootActivity.this.getApplicationContext(), 500);
                    }

                }, 2000);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wps_lite_root_mian_activity);

        mConfigView = findViewById(R.id.view_config);
        mConfigView.setVisibility(View.GONE);

        mHookView = findViewById(R.id.hook_view);
        // Below M, storage access is granted at install time, so the list is built straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(PERMISSION_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mDialog = showPermissionDialog(new Runnable() {
                @Override
                public void run() {
                    requestPermissions(new String[]{PERMISSION_STORAGE}, REQUEST_CODE_FOR_PERMISSION);
                }
            });
        } else {
            initView();
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_FOR_PERMISSION) {
            boolean ok = true;
            // The permission is rechecked only above M. On M itself, ok stays true and the list is
            // built whatever grantResults holds.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                ok = checkSelfPermission(PERMISSION_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }

            if (ok) {
                initView();

            } else {
                Toast.makeText(this, "权限申请不成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a permission prompt. The positive button runs btnClickRunner if one is given, and the
     * negative button cancels mDialog. Returns the shown dialog so the caller can store it in
     * mDialog.
     */
    protected AlertDialog showPermissionDialog(final Runnable btnClickRunner) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("申请权限");
        dialog.setMessage("申请应用存储权限权限");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(btnClickRunner != null) {
                    btnClickRunner.run();
                }
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mDialog != null) {
                    mDialog.cancel();
                }
            }
        });
        return dialog.show();
    }

}
