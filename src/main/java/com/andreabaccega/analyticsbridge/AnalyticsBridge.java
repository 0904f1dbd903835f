/*
 * Builds Google Analytics hits for page views and events, and keeps the visitor and visit numbers
 * that those hits carry. The constructor must run before any static method, because it sets the
 * context, account, domain, locale and visit state they read. It loads that state from the
 * "analyticsBridge" preferences, starts a new visit after a 30-minute gap and saves the state
 * back. Each _track call builds an ordered list of name/value pairs and passes it to
 * RequestManager.enqueueRequest. A background thread there sends each hit and then calls
 * updateLastHit, and that time feeds the next visit check.
 */
package com.andreabaccega.analyticsbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Classe di gestione di Google Analytics.
 *
 * Fin'ora sono supportati solo le ( pageview e le event ), i metodi sono quindi:
 * ogni volta che si vuole fare un pageview:
 *  AnalyticsBridge._trackPageview(...)
 * ogni volta che si vuole fare un event
 *  AnalyticsBridge._trackEvent(...)
 *
 */
public class AnalyticsBridge {


	/**
	 * Keys in the "analyticsBridge" preferences file; only LAST_HIT_PREF is written outside the
	 * constructor, by updateLastHit.
	 */
	private static final String LAST_HIT_PREF = "last_analytics_hit";

	private static final String UNIQUE_VISITOR_ID_PREF = "unique_visitor_id";

	private static final String TIMESTAMP_LAST_VISIT_PREF = "timestamp_last_visit";

	private static final String TIMESTAMP_FIRST_VISIT_PREF = "timestamp_first_visit_session";

	private static final String TIMESTAMP_CURRENT_VISIT_PREF = "timestamp_current_visit";

	private static final String NUMBER_OF_VISITS_PREF = "number_of_visits";

	/**
	 * UA-XXXXXX-Y
	 */
	private static String ua;

	private static String _domain;
	private static Locale locale;
	private static Context _ctx;
	/**
	 * Assigned by RequestManager.startRequestProcessing each time it starts a new sending thread.
	 */
	public static Thread _thread;

	/**
	 * Visit state read by both _track methods; it is null until the constructor runs.
	 */
	private static UTMA _utma = null;

	/**
	 *Costruttore
	 * @param context necessario per i dati del telefono
	 * @param ua * - indica l'ua di google analytics
	 * @param domain necessario per impostare il domain(utmhn)
	 */
	public AnalyticsBridge(Context context, String ua,String domain) {
		// Static fields are overwritten on every construction, so the latest instance's context,
		// account and domain apply to all later hits.
		_ctx = context;
		_utma = new UTMA();
		_domain = domain;

		AnalyticsBridge.ua = ua;
		locale=Locale.getDefault();

		SharedPreferences sp = context.getSharedPreferences(
				"analyticsBridge", Context.MODE_PRIVATE);

		// All stored times are Unix seconds cast to int. On a first run each missing time, the
		// last hit included, defaults to now, so the gap check below does not fire and the visit
		// count keeps its default of 1.
		int lastHitAnalytics = sp.getInt(LAST_HIT_PREF, (int) (System.currentTimeMillis() / 1000));
		_utma.timestamp_current_visit = sp.getInt(TIMESTAMP_CURRENT_VISIT_PREF, (int) (System.currentTimeMillis() / 1000));
		_utma.timestamp_first_visit = sp.getInt(TIMESTAMP_FIRST_VISIT_PREF, (int) (System.currentTimeMillis() / 1000));
		_utma.timestamp_last_visit = sp.getInt(TIMESTAMP_LAST_VISIT_PREF, (int) (System.currentTimeMillis() / 1000));
		// A random id is drawn only when none is stored; it is saved below, so later runs reuse
		// it.
		_utma.unique_visitor_id = sp.getInt(UNIQUE_VISITOR_ID_PREF, (int) Utils.generate32bitRandom());
		_utma.visit_count = sp.getInt(NUMBER_OF_VISITS_PREF, 1);

		// Example: last hit stored at 1000000 and now 1001801 gives 1001800 < 1001801, so a new
		// visit starts; at exactly 1001800 the old visit goes on. The previous current-visit time
		// becomes the last-visit time.
		if ((lastHitAnalytics + 1800) < (int) (System.currentTimeMillis() / 1000)) {
			// Sono passati 30 minuti dall<ultima volta, inizio una nuova sessione
			_utma.timestamp_last_visit = _utma.timestamp_current_visit;
			_utma.timestamp_current_visit = (int) (System.currentTimeMillis() / 1000);
			_utma.visit_count = _utma.visit_count + 1; // <-- incremento il numero di visite
		}

		// The first-visit time and the visitor id are written back too, so the defaults chosen
		// above become permanent; the last hit is left to updateLastHit.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(NUMBER_OF_VISITS_PREF, _utma.visit_count);
		editor.putInt(TIMESTAMP_LAST_VISIT_PREF, _utma.timestamp_last_visit);
		editor.putInt(TIMESTAMP_FIRST_VISIT_PREF, _utma.timestamp_first_visit);
		editor.putInt(TIMESTAMP_CURRENT_VISIT_PREF, _utma.timestamp_current_visit);
		editor.putInt(UNIQUE_VISITOR_ID_PREF, _utma.unique_visitor_id);
		editor.commit();
	}

	/**
	 * RequestManager calls this after a hit runs without an exception; it sets the time the next
	 * constructor compares against.
	 */
	public static void updateLastHit() {
		SharedPreferences sp = _ctx.getSharedPreferences("analyticsBridge", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(LAST_HIT_PREF, (int) (System.currentTimeMillis() / 1000));
		editor.commit();
	}


	/**
	 * @return la risoluzione dello schermo dell'utente
	 */
	public static String getScreenResolution(){
		// Width and height in pixels as "WIDTHxHEIGHT", for example "480x800".
		WindowManager wm = (WindowManager) _ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return new StringBuilder().append(display.getWidth()).append("x").append(display.getHeight()).toString();
	}

	/**
	 *  metodo di inizializzazzione per le PageView Events
	 *  @param pageTitle -> Titolo della PageView
	 * */
	public static void _trackPageview(String pageTitle) {
		// Lowercases the title, drops characters other than letters, digits, hyphens and
		// whitespace, and turns spaces into single hyphens: "My Page!" gives "my-page", which is
		// sent below as utmp "/my-page".
		String pageUri = Utils.generateUrlFromTitle(pageTitle);
		ArrayList<BasicNameValuePair> getParameters = new ArrayList<BasicNameValuePair>();
		try {
			getParameters.add(new BasicNameValuePair("utmwv", "4.3.1"));
			getParameters.add( new BasicNameValuePair("utmn", ""+Utils.generate32bitRandom()));
			getParameters.add( new BasicNameValuePair("utmhn", _domain));

			getParameters.add(new BasicNameValuePair("utmcs", "ISO-8859-1"));
			getParameters.add(new BasicNameValuePair("utmsr", getScreenResolution()));
			getParameters.add(new BasicNameValuePair("utmsc", "32-bit"));
			getParameters.add(new BasicNameValuePair("utmul",
					locale.getLanguage()=="" ? "en" : locale.getLanguage() ));
			getParameters.add(new BasicNameValuePair("utmje", "1"));
			getParameters.add(new BasicNameValuePair("utmfl", "10%20r22"));
			// Values are URL-encoded here because RequestManager joins names and values into the
			// query string as they are.
			getParameters.add(new BasicNameValuePair("utmdt",
					URLEncoder.encode(pageTitle,"UTF-8")));
			getParameters.add(new BasicNameValuePair("utmr", "-"));
			getParameters.add(new BasicNameValuePair("utmp",	"/" + URLEncoder.encode(pageUri,"UTF-8")));

			getParameters.add(new BasicNameValuePair("utmac", ua));
			// The cookie holds the domain hash, visitor id, first, last and current visit times
			// and the visit count, joined by dots. A __utmz part follows with the domain hash,
			// first visit, visit count and a fixed direct source. Everything after "__utma", the
			// leading "=" included, is URL-encoded.
			getParameters.add( new BasicNameValuePair("utmcc", "__utma"+URLEncoder.encode(
					"="+
							Utils.generateHash(_domain) + "." +
							_utma.unique_visitor_id+ "." +
							_utma.timestamp_first_visit + "." +
							_utma.timestamp_last_visit + "." +
							_utma.timestamp_current_visit + "."  +
							_utma.visit_count + ";+__utmz=" +
							Utils.generateHash(_domain) + "." +
							_utma.timestamp_first_visit +  "." +
							_utma.visit_count +
							".1.utmcsr=(direct)|utmccn=(direct)|utmcmd=(none);", "UTF-8")));

			// aggiungiamo la richiesta al manager delle richieste
			RequestManager.enqueueRequest(getParameters);
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, but if encoding failed the hit would be dropped without
			// being queued.
			e.printStackTrace();
		}

	}


	/**
	 * @param category categoria dell'evento
	 * @param action azione dell'evento
	 */
	public static void _trackEvent(String category,String action) {
		ArrayList<BasicNameValuePair> getParameters = new ArrayList<BasicNameValuePair>();
		try {
			// Example: category "Menu" and action "Open Tab" give "5(Menu*Open+Tab)".
			String eventString="5("+URLEncoder.encode(category,"UTF-8")+"*"+
					URLEncoder.encode(action,"UTF-8")+")";

			getParameters.add(new BasicNameValuePair("utmwv", "4.3.1"));
			getParameters.add( new BasicNameValuePair("utmn", ""+Utils.generate32bitRandom()));
			getParameters.add( new BasicNameValuePair("utmhn",
					_domain));
			// Marks the hit as an event; unlike a page view, it sends no utmdt or utmp.
			getParameters.add( new BasicNameValuePair("utmt","event"));
			getParameters.add( new BasicNameValuePair("utme",eventString));
			getParameters.add(new BasicNameValuePair("utmcs", "ISO-8859-1"));
			getParameters.add(new BasicNameValuePair("utmsr", getScreenResolution()));
			getParameters.add(new BasicNameValuePair("utmsc", "32-bit"));
			getParameters.add(new BasicNameValuePair("utmul",
					locale.getLanguage()=="" ? "en" : locale.getLanguage() ));
			getParameters.add(new BasicNameValuePair("utmje", "1"));
			getParameters.add(new BasicNameValuePair("utmfl", "10%20r22"));
			getParameters.add(new BasicNameValuePair("utmr", "-"));

			getParameters.add(new BasicNameValuePair("utmac", ua));
			// Same cookie string as in _trackPageview, so events and page views count toward one
			// visit.
			getParameters.add( new BasicNameValuePair("utmcc",
					"__utma"+URLEncoder.encode(
							"="+
									Utils.generateHash(_domain) + "." +
									_utma.unique_visitor_id+ "." +
									_utma.timestamp_first_visit + "." +
									_utma.timestamp_last_visit + "." +
									_utma.timestamp_current_visit + "."  +
									_utma.visit_count + ";+__utmz=" +
									Utils.generateHash(_domain) + "." +
									_utma.timestamp_first_visit +  "." +
									_utma.visit_count +
									".1.utmcsr=(direct)|utmccn=(direct)|utmcmd=(none);", "UTF-8")));

			// aggiungiamo la richiesta al manager delle richieste
			RequestManager.enqueueRequest(getParameters);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return;
	}

	/**
	 * Mirrors the persisted preference values; the three timestamps are Unix seconds.
	 */
	final class UTMA {
		int unique_visitor_id;
		int timestamp_first_visit;
		int timestamp_last_visit;
		int timestamp_current_visit;
		int visit_count;
	}
}
