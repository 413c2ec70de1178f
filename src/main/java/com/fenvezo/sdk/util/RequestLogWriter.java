/*
 * Runs as a background writer that, every 500 ms, drains LogQueue and appends the batch to a daily
 * file reqRes<yyyy-MM-dd>.txt in a per-package log directory, which is on external storage when it
 * is mounted and in the app files dir otherwise. Building the instance through getInstance also
 * deletes files in that directory whose name date is over three days old. stop sets a flag, clears
 * the singleton and interrupts the writer thread so that a blocked take returns.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
* @Title： 请求日志写日志线程
* @Description: 请求日志写日志线程
*/
public class RequestLogWriter implements Runnable {
	private LinkedList<String> pendingLogs;
	/**
	 * volatile so a flag set by stop on another thread is seen by the loop in run.
	 */
	private volatile boolean stopped = false;
	private Thread writerThread;
	private static RequestLogWriter instance = null;
	private static SimpleDateFormat dateFormat;
	private static Context appContext;
	/**
	 * Reflects only whether the singleton exists, not whether run is executing; stop clears it.
	 */
	public static boolean isRunning() {
		if(instance==null){
			return false;
		}else{
			return true;
		}
	}
	public void stop() {
		stopped = true;
		// With the instance cleared, a later getInstance builds a new writer, which reruns the
		// old-log cleanup.
		instance = null;
		// Wakes the writer from its wait for logs, so that it ends.
		if (writerThread != null) writerThread.interrupt();
	}

	public static RequestLogWriter getInstance(Context context) {
		if (instance == null) {
			instance = new RequestLogWriter(context);
		}
		return instance;
	}

	private RequestLogWriter(Context context) {
		// The format is static and is replaced each time a writer is constructed.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		appContext = context;
		try {
			cleanOldLogs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The date is the text between the first 's' and the last '.', which for names written by
	 * writeLogs is the yyyy-MM-dd part; a name that fails to parse throws, ends the loop, and is
	 * caught by the constructor.
	 */
	private void cleanOldLogs() throws ParseException {
		String LOG_REQ_RES_DIR = "";
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	LOG_REQ_RES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.log"  + File.separator	+ appContext.getPackageName();
		}else{
	        LOG_REQ_RES_DIR = appContext.getFilesDir().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.log"  + File.separator	+ appContext.getPackageName();
		}
		File filedir = new File(LOG_REQ_RES_DIR);
		if(!filedir.exists()||filedir.isFile()){
			return;
		}
		File files[] = filedir.listFiles();
		long now = System.currentTimeMillis();
		for (File file : files) {
			String name = file.getName();
			int idx2 = name.lastIndexOf(".");
			int idx1 = name.indexOf("s");
			String dateStr = name.substring(idx1 + 1, idx2);
			Long date;
			date = dateFormat.parse(dateStr).getTime();
			// 3 * 24 * 3600 * 1000 = 259,200,000 ms, which fits in an int.
			if ((now - date) > 3 * 24 * 3600 * 1000) {
				AdLog.warn("delete old req&rs cache" + dateFormat.format(new Date(date)));
				file.delete();
			}
		}

	}


	public boolean isQueueEmpty(){
		if(pendingLogs==null||pendingLogs.size()==0){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public void run() {
		// Recorded so that stop can interrupt this thread.
		writerThread = Thread.currentThread();
		while (!stopped) {
			try {
				sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rechecked after the sleep so a stop during it skips another blocking take.
			if (stopped) break;
			// take blocks until logs arrive; an interrupt from stop makes it return an empty list,
			// which writeLogs ignores.
			pendingLogs = LogQueue.getInstance().take();
			writeLogs(pendingLogs);
		}
	}

	private void writeLogs(LinkedList<String> logsList) {
		if (logsList == null || logsList.size() == 0)
			return;
		long now = System.currentTimeMillis();
		String date = dateFormat.format(new Date(now));

		String LOG_REQ_RES_DIR = "";
		if (appContext != null)
			AdUtil.ensureLogDir(appContext);

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	LOG_REQ_RES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.log" + File.separator + appContext.getPackageName();
		}else{
			LOG_REQ_RES_DIR = appContext.getFilesDir().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.log" + File.separator + appContext.getPackageName();
		}

		File logDir = new File(LOG_REQ_RES_DIR);
		if(!logDir.exists()){
         		logDir.mkdirs();
		}else{
			if(logDir.exists() && logDir.isFile()){
				logDir.delete();
				logDir.mkdirs();
			}
		}
		// One file per calendar day; opening the stream in append mode keeps earlier batches from
		// the same day.
		File f = new File(LOG_REQ_RES_DIR + File.separator + "reqRes" + date + ".txt");
		if (f == null || (!f.exists())) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter writer = null;
		try {
			fos = new FileOutputStream(f, true);
			osw = new OutputStreamWriter(fos);
			writer = new BufferedWriter(osw);
			// Each entry is followed by three CRLF pairs, which leave two blank lines between
			// entries, and is flushed on its own.
			for (String log : logsList) {
				writer.write(log);
				writer.write("\r\n");
				writer.write("\r\n");
				writer.write("\r\n");
				writer.flush();
			}


		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if(writer!=null)
					writer.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			// Cleared in finally, so isQueueEmpty reports true once a batch is done, whether or
			// not the write failed.
			pendingLogs = null;
		}
	}

	private void sleep(int duration) throws InterruptedException {
		Thread.sleep(duration);
	}
}
