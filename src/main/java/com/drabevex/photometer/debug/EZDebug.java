/*
 * Sends messages to the Android log under one shared tag, each prefixed with the calling class's
 * simple name and suffixed with that caller's source file and line. One static switch gates every
 * level. The error-level calls also show a fixed long toast, but only once a context has been
 * stored with RegisterContext; before that they just log that no context exists. The toast runs in
 * place on a thread that has a looper and is posted to the main thread otherwise.
 */
package com.drabevex.photometer.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class EZDebug {

	// define a common tag for all messages, making filtering easier
	private static final String tag = "EZDebug";

	// setting this to true enables all debugging messages
	private static boolean dbg_en = true;

	/**
	 * Context used by t for toasts; it stays null until RegisterContext is called, and t then only
	 * logs the lack of a context.
	 */
	private static Context c_local = null;
	
	public static void EnableDebug() {
		dbg_en = true;
	}
	
	public static void DisableDebug() {
		dbg_en = false;
	}
	
	public static void RegisterContext(Context c) {
		c_local = c;
	}

	public static void d(String msg) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Index 3 skips the frames of the stack walk itself and of this method, so elem is the
			// code that called d directly; calling d through another wrapper method would shift
			// this to the wrapper's frame.
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			// Keeps only the simple class name: "com.drabevex.photometer.debug.DebugLogSend" becomes
			// "DebugLogSend: "; a name without a dot stays whole since lastIndexOf gives -1.
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.d(tag, msg);
		}
	}

	public static void v(String msg) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.v(tag, msg);
		}
	}

	public static void i(String msg) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String msg) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String msg) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.e(tag, msg);
			// The toast text is fixed and does not include msg, which goes only to the log.
			t("A non-fatal error has occurred. Please generate a bug report from the Settings menu");
		}
	}

	/**
	 * This overload takes any Throwable, while the other overloads take Exception; Log.d adds the
	 * throwable's stack trace to the entry.
	 */
	public static void d(String msg, Throwable tr) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.d(tag, msg, tr);
		}
	}

	public static void v(String msg, Exception e) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			android.util.Log.v(tag, msg, e);
		}
	}

	public static void i(String msg, Exception e) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";			
			android.util.Log.i(tag, msg, e);
		}
	}

	public static void w(String msg, Exception e) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";			
			android.util.Log.w(tag, msg, e);
		}
	}

	public static void e(String msg, Exception e) {
		if (dbg_en) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StackTraceElement elem = stackTraceElements[3];
			String cn = elem.getClassName();
			cn = cn.substring(cn.lastIndexOf('.') + 1) + ": ";
			msg = cn + msg + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";			
			android.util.Log.e(tag, msg, e);
			// Like e(String), this shows the same fixed toast after logging the message and the
			// exception.
			t("A non-fatal error has occurred. Please generate a bug report from the Settings menu");
		}
	}

	public static void t(final String msg) {
		if (c_local != null) {
			// The final local lets the Runnable capture the context as it is now, so a later
			// RegisterContext call does not change a toast that is already posted.
			final Context c = c_local;
			Runnable show = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
				}
			};
			// A thread without a looper can't make a toast: the main thread shows it.
			if (Looper.myLooper() != null)
				show.run();
			else
				new Handler(Looper.getMainLooper()).post(show);
			// Logged through d, so the prefix names EZDebug and this line rather than the code
			// that called e or t.
			d("Posted toast to screen: " + msg);	
		}
		else {
			// Without a registered context no toast is made; this note goes to the log only while
			// dbg_en is true.
			d("no local context for toast");
		}
	}
	
}
