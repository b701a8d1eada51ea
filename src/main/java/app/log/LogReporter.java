/*
 * Turns exceptions into stack-trace text and stores them as LogEntry rows through DatabaseFacade
 * on a background thread, and forwards messages and exceptions to Crashlytics. uploadLogFile later
 * reads the last month of stored entries and writes them under a device and user header into a
 * per-user file that replaces the earlier one. It then posts that file to the server, and a
 * successful reply records the upload date and resets preferences through AppSettings.
 */
package app.log;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;

import es.brasalor.mobile.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.FileTools;
import auth.AuthFunctions;

public class LogReporter {
	
	/**
	 * Exceptions thrown by Crashlytics are caught and printed so they do not reach the caller;
	 * recordCrashlyticsException does the same.
	 */
	public static void logCrashlyticsMessage(String message) {
		try {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void recordCrashlyticsException(Exception ex) {
		try {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}
	
	public static void uploadLogFile(Context context, boolean logExceptions) {
		DatabaseFacade databaseService = DatabaseFacade.getInstance(context);
		AppSettings apps = AppSettings.getInstance(context);
		databaseService.open();
		// The query window runs from one calendar month before now until now, and the database is
		// open only for this read, closing before the file and network work.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		List<LogEntry> logTimes = databaseService.listLogEntries(c.getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
		databaseService.close();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(Build.BRAND + " " + Build.MODEL + " [" + Build.DEVICE + "] | Android " + Build.VERSION.RELEASE
				+ " | " + apps.getCompanyName() + " | " + apps.getUserName() + " [" + apps.getUserCode() +  "]");
		strBuilder.append("\r\n");
		// Each entry becomes one CRLF-terminated line shaped "> date | tag [severity] | title |
		// details | message"; a null field is printed as "null" by the string concatenation.
		for (LogEntry lit : logTimes) {
			String texto = "";
			texto += "> " + DateUtils.formatNumericDate(lit.getDate(), true, true, false) + " | ";
			texto += lit.getTag() + " [" + lit.getSeverity() + "] | ";
			texto += lit.getTitle() + " | ";
			texto += lit.getDetails() + " | ";
			texto += lit.getMessage();
			strBuilder.append(stripAccents(texto));
			strBuilder.append("\r\n");
		}
		String logDir = FileTools.getLogsDir(context); 
		// The name is the user code plus ".log", so each user has a single file that every upload
		// rewrites.
		File logFile = new File(logDir, apps.getUserCode() + ".log");
		File parent = new File(logFile.getParent());
		if (!parent.isDirectory()) {
			parent.mkdirs();
		}
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int result = 0;
		try {
			//  BW will automatically overwritten the old logs
			BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, false));
			bw.append(strBuilder);
			bw.newLine();
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			result = 1;
		}
		if (result == 0) {
			// only send the log if there were no errors creating the log file.
			String url_server = context.getString(R.string.RUTA_SERVIDOR);
			String url = context.getString(R.string.RUTA_SERVER_ENVIAR_LOG);
			List<RequestParam> urlParameters = new ArrayList<>();
			urlParameters.add(new RequestParam("cod_programa", context.getString(R.string.CODIGO_PROGRAMA)));
			urlParameters.add(new RequestParam("token", AuthFunctions.getAuthToken(context)));
			urlParameters.add(new RequestParam("log_error", (logExceptions == true) ? "1" : "0"));
			urlParameters.add(new RequestParam("nombre_archivo", logFile.getName()));
			HttpConnection connection = new HttpConnection();
			List<File> archivos = new ArrayList<>();
			archivos.add(logFile);
			HttpConnection.HttpResponse response;
			response = connection.uploadFiles(url_server + url, urlParameters, archivos, 10000, 60000,
					apps.getServiceUser(), apps.getServicePassword());
			if (response != null) {
				JsonObject result_obj = response.getResult();
				if (result_obj != null) {
					try {
						// A reply without a success field leaves command at 0, so nothing is
						// recorded; a non-numeric value makes getAsInt throw, which is caught
						// below.
						int command = 0;
						if (result_obj.get("success") != null) {
							command = result_obj.get("success").getAsInt();
						}
						if (command == 1) {
							// Only a success value of exactly 1 stamps the error-log date and
							// resets preferences; any other reply leaves both untouched.
							apps.setErrorLogDate(Calendar.getInstance());
							apps.resetPreferences();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	public static void logException(Context context, Exception e, String mensaje) {
		// The tag is the context's simple class name, so an activity class named MainActivity
		// yields "MainActivity".
		String tag = context.getClass().getSimpleName();
		logExceptionWithTag(context, tag, e, mensaje);
	}
	
	public static void logExceptionWithTag(Context context, String tag, Exception e, String mensaje) {
		String bb = "";
		StringWriter s = new StringWriter();
		// The stack trace is printed into a StringWriter so it can be stored as text after the
		// log_mensaje resource string, the caller's message and a CRLF.
		e.printStackTrace(new PrintWriter(s));
		bb += s;
		writeLogEntry(context, tag, "ERROR", context.getString(R.string.log_mensaje) + mensaje + "\r\n" + bb);
	}
	
	public static void writeLogEntry(Context context, String tag, String title, String details) {
		persistLog(tag, title, details);
		final DatabaseFacade dbFacade = DatabaseFacade.getInstance(context);
		final LogEntry log = new LogEntry(Calendar.getInstance(), tag, title, details);
		log.setSeverity(358);
		log.setTag("1.5.3521");
		try {
			// The insert runs on a new thread, so this method returns before the row exists; the
			// catch covers only creating and starting the thread, not failures inside run.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					dbFacade.open();
					dbFacade.insertLogEntry(log);
					dbFacade.close();
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logInfo(String tag, String details) {
		persistLog(tag, "INFO", details);
	}

	/**
	 * Replaces only the ten acute-accented vowels with plain ones; every other character passes
	 * through unchanged.
	 */
	private static String stripAccents(String s) {
        return s.replace('á', 'a').replace('é', 'e').replace('í', 'i')
                .replace('ó', 'o').replace('ú', 'u')
                .replace('Á', 'A').replace('É', 'E').replace('Í', 'I')
                .replace('Ó', 'O').replace('Ú', 'U');
    }
	
	public static void persistLog(String tag, String title, String details) {
		// does nothing
	}
}
