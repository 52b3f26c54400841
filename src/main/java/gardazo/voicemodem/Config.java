/*
 * Keeps settings in a file at the root of external storage, created on construction if absent.
 * Instance methods treat it as key=value lines, appended by setKey and looked up by getKey. The
 * static WriteFile and ReadFile instead treat any given file as two lines, a package ID then an
 * index.
 */
package gardazo.voicemodem;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * the class to config the packageID and index
 */
public class Config {
	private File configFile;
	
	public Config(String filename) {
		configFile = new File(Environment.getExternalStorageDirectory(), filename);
		try {
			if (!configFile.exists()) {
				configFile.createNewFile();		
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * content needs at least two entries; the file is overwritten.
	 */
	public static void WriteFile(File file, String[] content) {
		if(file == null || content == null) return;
		
		PrintWriter pr = null;
		try {
			pr = new PrintWriter(file);
			pr.println(content[0]);
			pr.println(content[1]);
			pr.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text between the first and second '=' of the first line whose key matches; no
	 * match or any error gives an empty string.
	 */
	public String getKey(String key) {
		try (FileInputStream is = new FileInputStream(configFile)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str = "";
			while((str = br.readLine())!=null) {
				String[] arr = str.split("=");
				if(arr[0].equals(key)) {
					return arr[1];
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	public void setKey(String key, String value) {
		try {
			// Appends, so repeated keys pile up and getKey keeps returning the first value
			// written.
			PrintWriter pr = new PrintWriter(new FileOutputStream(configFile,true));
			pr.println(key+"="+value);		
			pr.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static String[] ReadFile(File file) {
		FileInputStream is = null;
		BufferedReader br = null;
		if(file == null) return null;
		
		String[] configs = null;
		try {
			is = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(is));
			String packageId = br.readLine();
			String index = br.readLine();
			// Returns null unless both lines are present.
			if((packageId!=null)&&(index!=null)) {
				configs = new String[2];
				configs[0] = packageId;
				configs[1] = index;
			}
			br.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return configs;
	}
}
