/*
 * Lists the .db files in a backup folder by name and returns the tapped name to the calling
 * screen. The folder comes from the flagInt extra: 1 uses ComMod.getDirBackUpDB(), and any other
 * value uses a Backup subfolder of the app's external files directory when external storage is
 * mounted. The list is built once in onCreate, and a tap sets selFileName in the result and
 * finishes.
 */
package ru.dorvevio.minisklad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListBackUp extends AppCompatActivity {

    private Integer flagInt = 1;
    private ListView listB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_backup);
        setTitle(getString(R.string.stLab10));
        Bundle extras = getIntent().getExtras();
        flagInt = extras.getInt("flagInt", 1);
        listB = findViewById(R.id.listFiles);
        loadB();
        listB.requestFocus();
    }

    private void loadB() {
        ArrayList<Map<String, Object>> listData = new ArrayList<>();
        Map<String, Object> m;

        File sd;
        if (flagInt == 1) {
            sd = new File(ComMod.getDirBackUpDB());
        } else {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File externalFilesDir = getExternalFilesDir(null);
                sd = new File(externalFilesDir + "/Backup");
            } else {
                sd = new File("");
            }
        }

        // Only regular files ending in .db directly in the folder are listed, in whatever order
        // listFiles returns. A missing folder or a null listFiles result leaves the list empty.
        if (sd.isDirectory()) {
            File[] sdDirFiles = sd.listFiles();
            if (sdDirFiles != null) {
                for (File file : sdDirFiles) {
                    if (file.exists() && file.isFile() && file.getName().endsWith(".db")) {
                        m = new HashMap<>();
                        m.put("Name", file.getName());
                        listData.add(m);
                    }
                }
            }
        }
        SimpleAdapter sAdapt = new SimpleAdapter(this, listData, R.layout.name_row, new String[]{"Name"},
                new int[]{R.id.textNameFile});
        listB.setAdapter(sAdapt);
        listB.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            // Only the bare file name goes back, without its folder, so the caller has to resolve
            // it against the same directory.
            Map<String, Object> m = (Map<String, Object>) parent.getItemAtPosition(selectedItemPosition);
            String iFile = m.get("Name").toString();
            Intent intent = new Intent();
            intent.putExtra("selFileName", iFile);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
