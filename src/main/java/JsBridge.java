/*
 * Queues updates from RPApplet (status, report, timer, filename, names, confirmations and record
 * level) and delivers them on a background thread. Delivery goes one of two ways: by reflection
 * into the RPInterface and RPLevel applets, or as JavaScript call strings evaluated on the page
 * window. The setters only put an argument array into pendingCalls, keyed by the target Method or
 * function name, and run polls that table, removes each entry and invokes or evaluates it. Because
 * the table holds one entry per key, a newer update to a target replaces one not yet sent, and the
 * order between different targets is not fixed.
 */
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

class JsBridge extends Thread {
	/**
	 * Keys are reflected Method objects or JavaScript function names, and values are their
	 * argument arrays. Hashtable synchronizes each call, so setters on the applet's threads and
	 * removals in run can share it.
	 */
	private Hashtable pendingCalls;
	private JSObject window;
	private Object interfaceApplet;
	private Object levelApplet;
	/**
	 * Handles are found by name on the interface applet. Each stays null if no public method has
	 * that name, and the matching setter then drops its calls in mode 2.
	 */
	private Method statusMethod;
	private Method reportMethod;
	private Method timerMethod;
	private Method nameMethod;
	private Method filenameMethod;
	private Method openMethod;
	private Method recordMethod;
	private Method recordLevelMethod;
	private Method levelMethod;
	/**
	 * Last value given to setTimer_RP, used to drop repeats.
	 */
	private String timer;
	/**
	 * Cleared from another thread to stop run. It is volatile so the change is seen, and the loop
	 * notices it after the current pass or 200 ms sleep.
	 */
	volatile boolean running;
	/**
	 * True while run drains a snapshot of the queue; putWhenReady polls it, so setStatus_RP waits
	 * out a dispatch pass.
	 */
	private volatile boolean busy;

	// Dispatches queued calls either to the interface applet by reflection
	// or to the page's JavaScript.
	public void run() {
		while (running) {
			if (pendingCalls.size() == 0) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException ie) {
				}
			} else {
				busy = true;
				// Iterating a clone lets setters keep adding to the live table during dispatch.
				// Entries added after the clone wait for the next pass, and each dispatched entry
				// is removed from the live table.
				Enumeration keys = ((Hashtable) pendingCalls.clone()).keys();
				String updateCommand = "";
				while (keys.hasMoreElements()) {
					// In mode 2 every key is cast to Method: setLevel goes to the level applet
					// when that option is on, and everything else goes to the interface applet.
					if (Config.interfaceMode == 2) {
						Method updateMethod = (Method) keys
								.nextElement();
						Object[] updateArgs = (Object[]) pendingCalls
								.remove(updateMethod);
						try {
							if (!Config.useLevelApplet)
								updateMethod.invoke(interfaceApplet,
										updateArgs);
							else if (updateMethod.getName()
									.equals("setLevel"))
								updateMethod.invoke(levelApplet,
										updateArgs);
							else
								updateMethod.invoke(interfaceApplet,
										updateArgs);
						} catch (Exception e) {
							// A failed invoke is only logged; the entry was already removed, so it
							// is not retried.
							System.out
									.println(decodeString("")
											+ updateMethod
													.toString()
											+ decodeString("")
											+ e);
						}
					} else {
						Object o = keys.nextElement();
						// Method keys here come from setRecordLevel's level-applet call and are
						// invoked only if the level applet was found.
						if (o instanceof Method) {
							if (Config.useLevelApplet) {
								Method m = (Method) o;
								Object[] levelArgs = (Object[]) pendingCalls
										.remove(m);
								if (levelApplet != null)
									try {
										m.invoke(levelApplet, levelArgs);
									} catch (Exception e) {
										System.out
												.println(decodeString(""));
									}
							}
						} else {
							String method = (String) o;
							String[] args = (String[]) pendingCalls
									.remove(method);
							// For setStatus_RP(3, "ok") this builds setStatus_RP('ok','3'): each
							// argument is escaped, wrapped in single quotes and separated by
							// commas, so numbers also arrive as strings.
							updateCommand = method + "(";
							for (int i = 0; i < args.length; i++) {
								if (i != 0)
									updateCommand = updateCommand
											+ ",";
								updateCommand = updateCommand + "'"
										+ escapeScriptText(args[i]) + "'";
							}

							updateCommand = updateCommand
									+ ")";
							try {
								// report_RP is evaluated on its own JsEvalThread so this loop does
								// not wait for it; other calls are evaluated here one after
								// another.
								if (method
										.equalsIgnoreCase("report_RP"))
									(new JsEvalThread(this,
											updateCommand)).start();
								else
									window.eval(updateCommand);
							} catch (Exception e) {
								System.out
										.println(decodeString("")
												+ e);
								busy = false;
							}
						}
					}
				}
				// busy is cleared only after the whole snapshot is handled, so putWhenReady
				// callers wait for the full pass.
				busy = false;
			}
		}
	}

	/**
	 * The constructor starts the thread itself, so dispatch is running as soon as the bridge
	 * exists.
	 */
	public JsBridge(RPApplet applet) {
		pendingCalls = new Hashtable();
		timer = "";
		running = true;
		if (!FLOW_FLAG && Config.useLevelApplet) {
			// The level applet is looked up by name through the applet context, and the first
			// public method named setLevel is kept.
			levelApplet = applet.getAppletContext().getApplet(
					"RPLevel");
			if (!FLOW_FLAG
					&& levelApplet != null)
				try {
					Method methods[] = levelApplet.getClass().getMethods();
					for (int i = 0; i < methods.length; i++) {
						boolean matches = methods[i].getName().equals(
								"setLevel");
						if (FLOW_FLAG)
							break;
						if (matches) {
							levelMethod = methods[i];
							if (!FLOW_FLAG)
								break;
						}
					}

				} catch (Exception e) {
					System.out.println(decodeString("")
							+ e);
				}
		}
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			interfaceApplet = applet.getAppletContext().getApplet(
					"RPInterface");
			// Without the interface applet the thread still runs, but no interface methods are
			// resolved, window is never set and isInterfaceAlive reports false.
			if (!FLOW_FLAG
					&& interfaceApplet == null) {
				start();
				return;
			}
			try {
				Method methods[] = interfaceApplet.getClass().getMethods();
				// Each public method is tested against the names in turn, and the continue after a
				// match skips the remaining tests. A later overload with the same name replaces an
				// earlier one.
				for (int j = 0; !FLOW_FLAG && j < methods.length; j++) {
					boolean matches = methods[j].getName().equals(
							"setStatus_RP");
					if (!FLOW_FLAG) {
						if (matches) {
							statusMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"report_RP");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							reportMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"setRecordLevel");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							recordLevelMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"setTimer_RP");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							timerMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"addName");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							nameMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"setFilename");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							filenameMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"confirmOpen");
					}
					if (!FLOW_FLAG) {
						if (matches) {
							openMethod = methods[j];
							if (!FLOW_FLAG)
								continue;
						}
						matches = methods[j].getName().equals(
								"confirmRecord");
					}
					if (matches)
						recordMethod = methods[j];
				}

			} catch (Exception e) {
				System.out.println(decodeString("")
						+ e);
			}
			// In mode 2 the constructor returns here, so window stays unset and only the
			// reflective path is used.
			if (!FLOW_FLAG) {
				start();
				return;
			}
		}
		try {
			// Outside mode 2 eval needs the page window; if it cannot be obtained the error is
			// printed and the thread still starts.
			window = JSObject.getWindow(applet);
		} catch (JSException jse) {
			System.out
					.println(decodeString(""));
			jse.printStackTrace();
		}
		start();
	}

	public void setStatus_RP(int i, String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (statusMethod == null)
				return;
			// The interface method gets the number first, while the JavaScript call gets the text
			// first; report_RP, confirmRecord and confirmOpen keep the same difference.
			String[] args = { String.valueOf(i), s };
			// Unlike the other setters, this one waits through putWhenReady instead of putting
			// directly.
			putWhenReady(statusMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s, String.valueOf(i) };
		putWhenReady("setStatus_RP", jsArgs);
	}

	public void report_RP(int i, String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (reportMethod == null)
				return;
			String[] args = { String.valueOf(i), s };
			pendingCalls.put(reportMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s, String.valueOf(i) };
		pendingCalls.put("report_RP", jsArgs);
	}

	public void setTimer_RP(String s) {
		// A value equal to the last one is dropped before anything is queued. The cache is updated
		// even when timerMethod is missing, so a repeat of that value is still dropped.
		if (!FLOW_FLAG && s.equals(timer))
			return;
		timer = s;
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (timerMethod == null)
				return;
			String[] args = { s };
			pendingCalls.put(timerMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s };
		pendingCalls.put("setTimer_RP", jsArgs);
	}

	public void confirmRecord(int i, String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (recordMethod == null)
				return;
			String[] args = new String[2];
			args[1] = s;
			args[0] = String.valueOf(i);
			pendingCalls.put(recordMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s, String.valueOf(i) };
		pendingCalls.put("confirmRecord", jsArgs);
	}

	public void confirmOpen(int i, String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (openMethod == null)
				return;
			String[] args = new String[2];
			args[1] = s;
			args[0] = String.valueOf(i);
			pendingCalls.put(openMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s, String.valueOf(i) };
		pendingCalls.put("confirmOpen", jsArgs);
	}

	public void setFilename(String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (filenameMethod == null)
				return;
			String[] args = { s };
			pendingCalls.put(filenameMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s };
		pendingCalls.put("setFilename", jsArgs);
	}

	public void addName(String s) {
		if (!FLOW_FLAG && Config.interfaceMode == 2) {
			if (nameMethod == null)
				return;
			String[] args = { s };
			pendingCalls.put(nameMethod, args);
			if (!FLOW_FLAG)
				return;
		}
		String[] jsArgs = { s };
		pendingCalls.put("addName", jsArgs);
	}

	public void setRecordLevel(int i) {
		if (!FLOW_FLAG) {
			if (Config.interfaceMode == 2) {
				if (recordLevelMethod == null)
					return;
				Object[] args = { String.valueOf(i) };
				pendingCalls.put(recordLevelMethod, args);
			} else {
				String[] jsArgs = { String.valueOf(i) };
				pendingCalls.put("setRecordLevel", jsArgs);
			}
		}
		// The level-applet call is queued in addition to the interface or JavaScript one, with the
		// level as an Integer rather than a string so run can pass it to setLevel by reflection.
		if (Config.useLevelApplet)
			if (levelMethod != null) {
				Object[] levelArgs = { new Integer(i) };
				pendingCalls
						.put(levelMethod, levelArgs);
			}
	}

	public boolean isInterfaceAlive() {
		// True only when the RPInterface applet was found, which the constructor attempts only in
		// mode 2.
		return interfaceApplet != null;
	}

	// Waits while the queue is being dispatched, then queues the call.
	private void putWhenReady(Object key, Object value) {
		// The first pass does not sleep. Each pass that finds busy set counts a wait and sleeps
		// 170 ms before checking again, so the caller blocks for as long as dispatch passes keep
		// running.
		int waits = 0;
		while (true) {
			try {
				if (waits != 0) {
					Thread.sleep(170L);
				}
			} catch (InterruptedException ie) {
			}
			while (true) {
				if (!FLOW_FLAG) {
					if (busy)
						waits++;
					else
						pendingCalls.put(key, value);
				} else {
					waits++;
				}
				if (busy)
					break;
				if (!FLOW_FLAG)
					return;
			}
		}
	}

	static JSObject getWindow(JsBridge bridge) {
		// Lets JsEvalThread reach the window without exposing the field.
		return bridge.window;
	}

	// Escapes text for use inside a quoted JavaScript string literal.
	private static String escapeScriptText(String s) {
		if (s == null)
			return String.valueOf(s);
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Backslash and both quote kinds get a backslash so the text cannot close the
			// single-quoted literal built in run.
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&'
					|| c == 0x2028 || c == 0x2029 || c == 0x7f) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// XOR-decodes an obfuscated string literal with a five-value repeating key.
	private static String decodeString(String s) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
		// uses the case-2 key, and applying it twice restores the input. An empty input returns at
		// once.
		char chars[] = s.toCharArray();
		int i = chars.length;
		int j = 0;
		boolean checkEnd = i != 1;
		while (true) {
			if (checkEnd) {
				if (j >= i)
					return new String(chars);
				checkEnd = false;
				continue;
			}
			char target[] = chars;
			int k = j;
			while (true) {
				char c = target[k];
				int key;
				switch (j % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 1;
					break;
				}
				target[k] = (char) (c ^ key);
				j++;
				if (i != 0) {
					checkEnd = true;
					break;
				}
				target = chars;
				k = i;
			}
		}
	}

	// Flow flag shared with NativeAudio; the alternative branches only run when it is set.
	private static final boolean FLOW_FLAG = NativeAudio.controlFlag != 0;

}
