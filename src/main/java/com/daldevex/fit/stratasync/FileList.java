/*
 * Keeps one comma-separated log file. The constructor makes sure the file and its directories
 * exist. Each add reopens the file in append mode, writes one line, flushes and closes it, so no
 * writer stays open between entries.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends comma-separated entries to a file
 */
public class FileList {

	private String _filePath;
	private FileWriter _fileWriter;
	private static ILogger _Logger = FCMLog.getLogger(FileList.class);
	
	public FileList(String filePath){
		_filePath = filePath;
		File file = new File(_filePath);
		File parent = new File(file.getParent());
		if(!file.exists()){
			parent.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				_Logger.Error("FileList.close: {0}", e.getMessage());
			}
		}
	}
	
	/**
	 * Values are joined in parameter order with commas and ended with a newline. For example, a,
	 * img, png, t, 7, 1, 2, x writes the line a,img,png,t,7,1,2,x.
	 */
	public void add(String name, String type, String format, String timestamp, String techId, long latitude, long longitude, String info){
		if(open()){
			String entry = name + "," + type  + "," + format  + "," + timestamp  + "," + techId + "," + latitude  + "," + longitude  + "," + info + "\n";
			_Logger.Debug(entry);
			
			_Logger.Debug("FileList.add: " + entry);
			
			try{
				_fileWriter.append(entry);
				_fileWriter.flush();
			}
			catch(IOException e){
				_Logger.Debug(e.getMessage());
			}

			close();
		}
		else{
			_Logger.Debug("Failed to open logfile");
		}
	}

	public void close(){
		if (_fileWriter != null) {
			try {
				_fileWriter.close();
				_fileWriter = null;
			} catch (IOException e) {
				_Logger.Error("FileList.close: {0}", e.getMessage());
			}
		}
	}
	
	/**
	 * Closes any earlier writer first, so only one handle exists. On failure the field is reset to
	 * null, and that is what the boolean result reports.
	 */
	public boolean open(){
		close();
		
		try {
			_fileWriter = new FileWriter(_filePath, true);
		}
		catch (IOException e) {
			_Logger.Error(e.getMessage());
			
			try {
				if (_fileWriter != null) {
					_fileWriter.close();
				}
			} catch (Exception e1) {
				_Logger.Warn(e1.getMessage());
			}

			_Logger.Debug("FileList.open: _fileWriter = null");
			_fileWriter = null;
		}
		
		return (_fileWriter != null) ? true : false;
	}

}
