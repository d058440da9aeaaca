/*
 * Serves a spelling-terms JSON tree, parsed with Jackson, and parses it again when a timestamp
 * file beside it no longer matches the stamp held in memory. getInstance builds the one instance,
 * and its init first writes a fresh stamp and then parses the terms. Every state field is static:
 * the resolved directory, the parsed tree and the last stamp.
 */
package com.lordedor.hwpsdkweb.control;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpellingTerms {
	private final Logger LOG = LoggerFactory.getLogger(SpellingTerms.class);
	private static SpellingTerms mSpellingTerms = null;
	private static String termsPath = "";
	private static String termsFileName = "spellingterms.json";
	private static String timeStampFileName = "timestamp.dat";
	private static JsonNode terms = null;
	private static String timestamp = "";
	
	private void init() {
		updateStamp(true);
		updateTerms();
	}
	
	/**
	 * The first directory that exists wins: the configured path, then
	 * ~/.webhwpctrl_v3/dictionary/, then /etc/webhwpctrl_v3/dictionary/. It is cached once found.
	 * If none exists, the result stays "" and the search repeats on the next call.
	 */
	private String getPath() {
		if (termsPath.isEmpty()) {
			File path = new File(ServerInfo.getInstance().getSpellingTermsPath());
			if(path.exists()) {
				termsPath = path.getAbsolutePath();
			} else {
				String home = System.getProperty("user.home");
				path = new File(home, ".webhwpctrl_v3/dictionary/");
				if(path.exists()) {
					termsPath = path.getAbsolutePath();
				} else {
					path = new File("/etc/webhwpctrl_v3/dictionary/");
					if(path.exists()) {
						termsPath = path.getAbsolutePath();
					}
				}
			}
		}
		return termsPath;
	}
	
	private void updateTerms() {
		InputStream input = null;
		
		try {
			File termsFile = new File(getPath(), termsFileName);
			input = new FileInputStream(termsFile);
		} catch(FileNotFoundException e) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			input = classLoader.getResourceAsStream(termsFileName);
		} catch (Exception e) {
			LOG.info("spelling terms file is not found!");
			e.printStackTrace();
		}
		
		ObjectMapper mapper = new ObjectMapper();
		try (InputStream in = input) {
			terms = mapper.readTree(new InputStreamReader(in, "UTF-8"));
		} catch (Exception e) {
			LOG.info("unknown error in spelling terms!");
			e.printStackTrace();
			terms = null;
		}
	}

	/**
	 * The current time is written to the stamp file. With init true it is also stored in memory,
	 * so the next comparison matches. With init false the file and memory differ, so the next
	 * getTerms parses the terms again.
	 */
	public boolean updateStamp(boolean init) {
		try {
			File stampFile = new File(getPath(), timeStampFileName);
			BufferedWriter writer = new BufferedWriter(new FileWriter(stampFile));
			String time = LocalDateTime.now().toString();
			writer.write(time);
			writer.close();
			if(init) {
				timestamp = time;
			}
			return true;
		} catch (Exception e) {
			LOG.info("can not write timestamp!");
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean isEqualStamp() {
		boolean result = false;
		
		try {
			File stampFile = new File(getPath(), timeStampFileName);
			InputStream input = new FileInputStream(stampFile);
			// An empty file reads as null, which counts as changed.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
				result = timestamp.equalsIgnoreCase(reader.readLine());
			}
		} catch (IOException e) {
			// A missing stamp file is recreated and counted as unchanged, so no reload happens.
			// Any other read error leaves result false and forces a reload.
			if(e instanceof FileNotFoundException) {
				updateStamp(true);
				result = true;
			}
			LOG.info("can not read timestamp!");
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static SpellingTerms getInstance() {
		if (mSpellingTerms == null) {
			synchronized (SpellingTerms.class) {
				// The instance is published only after init has written the stamp and parsed the
				// terms.
				if (mSpellingTerms == null) {
					SpellingTerms terms = new SpellingTerms();
					terms.init();
					mSpellingTerms = terms;
				}
			}
		}
		
		return mSpellingTerms;
	}
	
	public JsonNode getTerms() {
		// On a mismatch, the new stamp is stored before the reparse. The return value is null
		// whenever the last parse failed.
		if(!isEqualStamp()) {
			updateStamp(true);
			updateTerms();
		}
		return terms;
	}
}
