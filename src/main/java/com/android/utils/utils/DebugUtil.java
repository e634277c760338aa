/*
 * Looks up a single setting by key in a properties file named "<package>.ini", taking it from the
 * app's assets or from the root of external storage depending on the installed version name.
 */
package com.android.utils.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DebugUtil {
    private DebugUtil() {
    }

    /**
     * Returns the property for the given key from the package's ".ini" file;<p>
     * the file is read from the assets when the version name ends with "0",
     * otherwise from external storage;<p>
     */
    public static final String getDebugValue(Context context,String key){
        String retVal = null;
        try{
            String pkgN = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgN, 0);
            String versionName = pi.versionName;
            Properties prop = new Properties();
            // A version name ending in "0", such as "1.0", reads the bundled asset; any other,
            // such as "1.1", reads the external-storage file.
            if(versionName.endsWith("0")){
                AssetManager am = context.getAssets();
                InputStream is = am.open(pkgN+".ini");
                prop.load(is);
                is.close();
                retVal = prop.getProperty(key);
            }else{
                File file = new File(Environment.getExternalStorageDirectory()+"/"+pkgN+".ini");
                if(!file.exists()){
                    // The toast is only a notice; the file is still opened, so the FileInputStream
                    // throws and the catch block leaves retVal null.
                    showTestDialog(context);
                }
                BufferedInputStream bis =
                    new BufferedInputStream(new FileInputStream(file));
                prop.load(bis);
                bis.close();
                retVal = prop.getProperty(key);
            }
                
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the key is absent, or when any step fails, including a null version name.
        return retVal;
    }

    private static void showTestDialog(Context c){
        Toast.makeText(c,
                       "未检测到配置文件，此版本为测试版本，仅供内部使用",
                       Toast.LENGTH_LONG).show();
    }
}
