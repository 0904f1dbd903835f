package com.andreabaccega.analyticsbridge;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Classe per la gestione delle richieste di analytics.
 * Per assicurarci che le richieste vengano inviate in ordine
 * creiamo una coda, con l'aggiunta della richiesta facciamo partire il thread.
 *
 */
public class RequestManager {
	/**
	 * A FIFO of pending hits. Every access goes through lock.
	 */
	private static Queue<ArrayList<BasicNameValuePair>> codaRichieste = new 
	LinkedList<ArrayList<BasicNameValuePair>>();
	private static Object lock = new Object();
	/**
	 * Set under lock when a worker starts and cleared only when that worker finds the queue empty.
	 * At most one worker runs at a time.
	 */
	private static boolean isThreadRunning=false;

	/**
	 * @param utmGifParameters Richiesta da Inviare
	 */
	public static void enqueueRequest(ArrayList<BasicNameValuePair> utmGifParameters){
		synchronized (lock){
			codaRichieste.add(utmGifParameters);
			if(!isThreadRunning){
				isThreadRunning=true;
				startRequestProcessing();
			}
		
		}
	}
	
	/**
	 * The flag is cleared in the same locked step as the emptiness check. An enqueue therefore
	 * cannot land between the two steps and be left unprocessed.
	 */
	private static boolean hasMoreRequests(){
		synchronized(lock) {
			boolean result = (!codaRichieste.isEmpty());
			if(!result)
				isThreadRunning=false;
			return result;
		}
	}
	
	private static ArrayList<BasicNameValuePair> getNextRequest() {
		synchronized(lock) {
			// Returns null when the queue is empty.
			return codaRichieste.peek()==null ? null : codaRichieste.poll();
		}
	}

	/**
	 * Avvia il thread che invia le richieste in coda finche' ce ne sono.
	 */
	public static void startRequestProcessing(){
		// Hits are sent one at a time, in queue order. A failed hit is logged and dropped, not
		// retried.
		AnalyticsBridge._thread=new Thread(){
			public void run()	{
				

				while(hasMoreRequests()){
					// prendo la prossima richiesta da fare.
					doAnalyticsRequest(	getNextRequest());
				}
			};
		};
		AnalyticsBridge._thread.start();

	}

	public static void doAnalyticsRequest(ArrayList<BasicNameValuePair> utmGifParameters) {
		StringBuffer getParams = new StringBuffer();
		boolean isFirst = true;
		//Server dove mandiamo le nostre richieste.
		String baseUrl = "http://www.google-analytics.com/__utm.gif";

		/* Dobbiamo inserire i dati sempre in un'url del tipo:
		 * x1=y1&x2=y2&x3=y3...xn=yn
		 * creo la lista con tutti i valori
		 * */
		//1000 -> 1 secondo.
		int connectionTimeout = 5000;
		// Both the connect timeout and the read timeout are 5000 ms.
		HttpParams myHttpParams = new BasicHttpParams();
		//Setto il timeout della connessioe
		HttpConnectionParams.setConnectionTimeout(myHttpParams,
				connectionTimeout);
		//Setto il timeout del socket
		HttpConnectionParams.setSoTimeout(myHttpParams, connectionTimeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(myHttpParams);
		HttpGet hg = new HttpGet();
		/*
		 * costruisco la richiesta. 
		 * ogni richiesta inizia con un ?x1=y1
		 * seguita da '&' e da k=v per ogni k e v della lista
		 * */
		for (BasicNameValuePair theValue : utmGifParameters){

			// Names and values are appended as given, for example "?utmwv=4.3.1&utmn=123".
			if (!isFirst){
				getParams.append(
						"&"+
								theValue.getName() + "=" + theValue.getValue());
			}else {
				getParams.append(
						"?"+
								theValue.getName() + "=" + theValue.getValue());
				isFirst=false;
			}
		}

		hg.addHeader("User-Agent",
				"Mozilla/5.0 (Linux; U; Android 1.5; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");

		// setto l'Uri
		try {
			// A bad URI or a network failure skips updateLastHit, so that hit does not extend the
			// session.
			hg.setURI(new URI(baseUrl + getParams.toString()));
			try {
				// eseguo la richiesta
				httpClient.execute(hg);
				// eseguita -> aggiorno la lasthit sulle
				// shared pref
				AnalyticsBridge.updateLastHit();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The client serves this hit alone: shutting it down closes its connection.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
	}
}
