/*
 * Stand-in for the ecMobile dispatch server, for local runs and tests, written from the client code
 * (the wire protocol as that code defines it); not the real server. State is
 * kept in memory, loaded at start from a data file (format at the top of dispatch-data.txt); every
 * answer is computed from that state and from what the app sent.
 *
 * Requests: POST http://localhost:<port>/<website>/software/xml/mobile.asp with the raw command as the
 * body (not form-decoded). Answers: HTTP 200 with the body, then the connection closes. One log line
 * is printed, and kept for log(), per request and per updatedata sub-command.
 */
package dispatchserver;

import com.sun.net.httpserver.*;
import dispatchserver.DispatchData.*;
import java.io.*;
import java.net.*;
import java.util.*;

import static dispatchserver.DispatchData.clean;
import static dispatchserver.DispatchData.decode;

public class DispatchServer
{
	private static final String SUFFIX = "/software/xml/mobile.asp";

	/** What the last getstopsbymanifestdelta answer of a session for a manifest gave the app. */
	private static class Baseline
	{
		List<List<String>> dict = new ArrayList<List<String>>();   // per type, since the last flag 0
		Map<String, String> stops = new LinkedHashMap<String, String>();   // JobStopID -> record sent
		Map<String, String> jobs = new LinkedHashMap<String, String>();    // JobID -> JobInfo sent

		Baseline()
		{
			for (int i = 0; i < 6; i++)
				dict.add(new ArrayList<String>());
		}

		/** The dictionary index of the value, added when new; -1 for an empty value. */
		String pointer(int type, String value)
		{
			value = clean(value).trim();
			if (value.length() == 0)
				return "-1";
			List<String> d = dict.get(type);
			if (!d.contains(value))
				d.add(value);
			return String.valueOf(d.indexOf(value));
		}
	}

	private final DispatchData data;
	private final HttpServer server;
	private final Map<String, Driver> sessions = new HashMap<String, Driver>();   // by GUID
	private final Map<String, Baseline> baselines = new HashMap<String, Baseline>();   // by GUID + manifest ID
	private final List<String> log = new ArrayList<String>();
	private final Map<String, List<String>> gps = new HashMap<String, List<String>>();
	private final List<String> events = new ArrayList<String>();
	private String lastDriverMessage = "";
	private int nextStopId = 1, nextManifestId = 1;

	private DispatchServer(DispatchData data, int port) throws IOException
	{
		this.data = data;
		for (String id : data.stops.keySet())
			nextStopId = Math.max(nextStopId, number(id) + 1);
		for (String id : data.manifests.keySet())
			nextManifestId = Math.max(nextManifestId, number(id) + 1);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange(exchange);
			}
		});
		server.start();
	}

	/** Loads the data file and starts listening on localhost; port 0 picks a free port. */
	public static DispatchServer start(int port, String dataFile) throws IOException
	{
		return new DispatchServer(new DispatchData(dataFile), port);
	}

	/** Arguments: [port (8088)] [data file (stubs/dispatchserver/dispatch-data.txt)]. */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		DispatchServer s = start(port, args.length > 1 ? args[1] : "stubs/dispatchserver/dispatch-data.txt");
		System.out.println("Dispatch server stand-in at http://localhost:" + s.getPort() + "/" + s.data.website + SUFFIX);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// ---- read accessors for tests ----

	/** The log lines printed so far. */
	public synchronized List<String> log()
	{
		return new ArrayList<String>(log);
	}

	/** A job stop's field by its index in JobStopItem (5 status, 33 POD name...), texts for pointers; null if unknown. */
	public synchronized String jobStopField(String jobStopId, int field)
	{
		JobStop st = data.stops.get(jobStopId);
		return st == null ? null : field == DispatchData.SEQ ? String.valueOf(st.seq) : st.f[field];
	}

	/** The manifest a job stop is on, or null (unassigned, rejected or unknown). */
	public synchronized String jobStopManifest(String jobStopId)
	{
		JobStop st = data.stops.get(jobStopId);
		return st == null || st.manifest == null ? null : st.manifest.id;
	}

	/** A message's status: N new, U delivered, R read, X deleted or a delivered type-5 notice; null if unknown. */
	public synchronized String messageStatus(int messageId)
	{
		for (Message m : data.messages)
			if (m.id == messageId)
				return m.status;
		return null;
	}

	/** The IDs of the driver's open manifests. */
	public synchronized List<String> openManifests(String driverId)
	{
		List<String> ids = new ArrayList<String>();
		for (Manifest m : data.manifests.values())
			if (m.open && m.driver.id.equals(driverId))
				ids.add(m.id);
		return ids;
	}

	/** How many GPS fixes were stored for the manifest. */
	public synchronized int gpsFixCount(String manifestId)
	{
		List<String> fixes = gps.get(manifestId);
		return fixes == null ? 0 : fixes.size();
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException
	{
		String answer;
		int code = 200;
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			for (int c; (c = in.read()) >= 0; )
				buf.write(c);
			String body = new String(buf.toByteArray());
			String path = ex.getRequestURI().getPath();
			if (!ex.getRequestMethod().equalsIgnoreCase("POST") || path.length() <= SUFFIX.length() + 1
				|| !path.toLowerCase().endsWith(SUFFIX))
			{
				code = 404;
				answer = say(ex.getRequestMethod() + " " + path + ": not found", "Not found");
			}
			else
				synchronized (this)
				{
					answer = request(path.substring(1, path.length() - SUFFIX.length()), body);
				}
		}
		catch (RuntimeException e)
		{
			answer = say("error: " + e, "Error");
		}
		byte[] out = answer.getBytes();
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private synchronized void log(String line)
	{
		log.add(line);
		System.out.println(line);
	}

	/** Logs the line and returns the answer. */
	private String say(String line, String answer)
	{
		log(line);
		return answer;
	}

	private static StringBuilder add(StringBuilder b, String sep, Object item)
	{
		return b.append(b.length() > 0 ? sep : "").append(item);
	}

	private static String arg(String[] t, int i)
	{
		return i < t.length ? t[i].trim() : "";
	}

	/** The !-separated arguments of a sub-command, at least n of them. */
	private static String[] args(String s, int n)
	{
		return DispatchData.pad(s.split("!", -1), n);
	}

	private static int number(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private String request(String site, String body)
	{
		String[] t = body.split("\\|", -1);
		String cmd = t[0].trim();
		if (cmd.equals("login"))
			return login(site, t);
		if (!site.equalsIgnoreCase(data.website))
			return say(cmd + " refused: unknown website " + site, "Error");
		Driver drv = sessions.get(arg(t, 1));
		if (drv == null)
			return say(cmd + " refused: unknown session " + arg(t, 1), "Error");
		if (cmd.equals("getmanifest"))
			return getManifest(drv);
		if (cmd.equals("createmanifest"))
			return createManifest(drv, t);
		if (cmd.equals("getstopsbymanifestdelta"))
			return getStops(drv, arg(t, 1), arg(t, 2), arg(t, 3));
		if (cmd.equals("getparamsets"))
			return getParamSets(t);
		if (cmd.equals("updatedata"))
			return updateData(drv, t);
		if (cmd.equals("getmessagesq"))
			return getMessages(drv, t);
		if (cmd.equals("rejectjob"))
			return rejectJob(drv, arg(t, 2));
		if (cmd.equals("readytoleave"))
			return own(drv, arg(t, 2)) == null ? say("readytoleave " + arg(t, 2) + " refused: not " + drv.user + "'s",
				"Unknown manifest") : say("readytoleave " + drv.user + " manifest " + arg(t, 2), "OK");
		if (cmd.equals("closemanifest"))
			return closeManifest(drv, t);
		if (cmd.equals("gettransferstatus"))
		{
			StringBuilder b = new StringBuilder();
			for (int i = 3; i < t.length; i++)
				if (arg(t, i).length() > 0)
					add(b, "~", clean(arg(t, i)) + "|X");   // finished, whatever it was
			return say("gettransferstatus " + b, b.length() > 0 ? b.toString() : "OK");
		}
		return say("unknown command " + cmd, "Error");
	}

	private String login(String site, String[] t)
	{
		String user = arg(t, 2);
		DispatchData.Driver d = data.drivers.get(user.toUpperCase());
		if (!site.equalsIgnoreCase(data.website) || !arg(t, 1).equalsIgnoreCase(data.website) || d == null
			|| !d.password.equals(arg(t, 3)))
			return say("login " + user + " at " + site + "/" + arg(t, 1) + " invalid", "Invalid Login");
		String guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		sessions.put(guid, d);
		StringBuilder b = new StringBuilder(guid + "|" + d.id + "|" + clean(d.user));
		for (int id : data.paramSetChain(d.paramSet))
			b.append('^').append(data.paramSetChunk(id));
		return say("login " + d.user + " ok, driver " + d.id + ", param set " + d.paramSet + ", device " + arg(t, 4)
			+ ", version " + arg(t, 5) + ", session " + guid, b.toString());
	}

	private Manifest own(Driver drv, String manifestId)
	{
		Manifest m = data.manifests.get(manifestId);
		return m != null && m.driver == drv ? m : null;
	}

	private JobStop ownStop(Driver drv, String jobStopId)
	{
		JobStop st = data.stops.get(jobStopId);
		return st != null && st.manifest != null && st.manifest.driver == drv ? st : null;
	}

	private String getManifest(Driver drv)
	{
		StringBuilder b = new StringBuilder();
		for (Manifest m : data.manifests.values())
			if (m.open && m.driver == drv)
				add(b, "~", m.id + "|" + m.date + "|" + clean(m.name) + "|" + data.stopsOf(m).size());
		return say("getmanifest " + drv.user + ": " + openManifests(drv.id), b.toString());
	}

	private String createManifest(Driver drv, String[] t)
	{
		Manifest m = new Manifest();
		m.id = String.valueOf(nextManifestId++);
		m.driver = drv;
		m.date = data.dateTime.format(new Date());
		m.name = arg(t, 3).length() > 0 ? arg(t, 3) : "New";
		data.manifests.put(m.id, m);
		return say("createmanifest " + m.id + " for " + drv.user + " zone=" + arg(t, 3) + " zip=" + arg(t, 4) + " mileage="
			+ arg(t, 5), m.id + "|" + m.date + "|" + clean(m.name) + "|0");
	}

	/** The getstopsbymanifestdelta answer, as ApplicationData.getStopsByManifest reads it. */
	private String getStops(Driver drv, String guid, String manifestId, String flag)
	{
		String what = "getstopsbymanifestdelta " + manifestId + " flag " + flag;
		Manifest m = own(drv, manifestId);
		Baseline b = baselines.get(guid + manifestId);
		if (m == null)
			return say(what + " refused: not a manifest of " + drv.user, "Error");
		if (flag.equals("1") && b == null)   // the client then starts again with flag 0
			return say(what + " refused: no earlier answer in this session", "Error");
		if (!flag.equals("1"))
			baselines.put(guid + manifestId, b = new Baseline());
		int[] start = new int[6];
		for (int i = 0; i < 6; i++)
			start[i] = b.dict.get(i).size();
		StringBuilder stops = new StringBuilder(), deleted = new StringBuilder(), infos = new StringBuilder(), gone = new StringBuilder();
		Map<String, String> stopsNow = new LinkedHashMap<String, String>(), jobsNow = new LinkedHashMap<String, String>();
		int changed = 0, jobsChanged = 0;
		for (JobStop st : data.stopsOf(m))
		{
			String rec = record(st, b), jobId = st.job.f[0];
			if (!rec.equals(b.stops.get(st.f[0])))
			{
				stops.append('~').append(rec);
				changed++;
			}
			stopsNow.put(st.f[0], rec);
			if (!jobsNow.containsKey(jobId))
			{
				jobsNow.put(jobId, data.jobInfo(st.job));
				if (!jobsNow.get(jobId).equals(b.jobs.get(jobId)))
				{
					add(infos, "~", jobsNow.get(jobId));
					jobsChanged++;
				}
			}
		}
		for (String id : b.stops.keySet())
			if (!stopsNow.containsKey(id))
				add(deleted, "~", id);
		for (String id : b.jobs.keySet())
			if (!jobsNow.containsKey(id))
				add(gone, "~", id);
		b.stops = stopsNow;
		b.jobs = jobsNow;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 6; i++)
		{
			List<String> d = b.dict.get(i);
			if (d.size() == start[i])
				d.add(" ");   // never an empty dictionary record
			out.append(i > 0 ? "~" : "").append(String.join("|", d.subList(start[i], d.size())));
		}
		out.append(stops).append('^').append(deleted).append('^').append(infos).append('^').append(gone).append('^');
		StringBuilder sets = new StringBuilder();
		for (int id : data.paramSetChain(drv.paramSet))
			add(sets, "~", id + "|" + clean(data.paramSets.get(id).version));
		return say(what + ": " + changed + " job stop(s), deleted [" + deleted + "], " + jobsChanged + " job info(s), deleted jobs ["
			+ gone + "]", out.append(sets).append("^.").toString());
	}

	/** A 53-field job-stop record with dictionary pointers from the baseline. */
	private static String record(JobStop st, Baseline b)
	{
		String[] f = new String[53];
		for (int i = 0; i < 53; i++)
			f[i] = clean(st.f[i]);
		for (int type = 0; type < 6; type++)
			f[DispatchData.POINTERS[type]] = b.pointer(type, st.f[DispatchData.POINTERS[type]]);
		StringBuilder pieces = new StringBuilder();
		for (String[] p : st.pieces)
			add(pieces, "!", DispatchData.piece(p));
		f[31] = pieces.toString();
		f[32] = f[52] = "";   // SendStatus and transfer IDs
		f[44] = f[45] = "";   // late-reason event type and note stay here
		f[DispatchData.SEQ] = String.valueOf(st.seq);
		return String.join("|", f);
	}

	private String getParamSets(String[] t)
	{
		StringBuilder b = new StringBuilder(), ids = new StringBuilder();
		for (int i = 3; i < t.length; i++)
			if (arg(t, i).length() > 0 && data.paramSets.containsKey(number(t[i])))
			{
				add(b, "^", data.paramSetChunk(number(t[i])));
				add(ids, " ", arg(t, i));
			}
		return say("getparamsets [" + ids + "]", ids.length() > 0 ? b.toString() : "Error");
	}

	// ---- updatedata: one log line per sub-command; each sub-command can come again without harm ----

	private String updateData(Driver drv, String[] t)
	{
		int n = 0;
		for (int i = 2; i < t.length; i += 2)
		{
			String cmd = t[i].trim(), a = arg(t, i + 1);
			if (cmd.length() == 0)
				continue;   // the manifestmap list ends with |
			n++;
			log(cmd.equals("jobstoppiece") ? jobStopPiece(drv, args(a, 12))
				: cmd.equals("clearjobstop") ? clearJobStop(drv, args(a, 15))
				: cmd.equals("readmessage") || cmd.equals("clearmessage") ? markMessage(drv, cmd, args(a, 1)[0])
				: cmd.equals("addorderevent") ? addOrderEvent(args(a, 5))
				: cmd.equals("selfassign") ? selfAssign(drv, args(a, 5))
				: cmd.equals("addstop") ? addStop(drv, args(a, 1))
				: cmd.equals("mobilemessage") ? mobileMessage(drv, a)
				: cmd.equals("manifestmap") ? manifestMap(args(a, 8))
				: "updatedata: unknown sub-command " + cmd + " " + a);
		}
		return n > 0 ? "OK" : say("updatedata: nothing", "OK");
	}

	private String jobStopPiece(Driver drv, String[] a)
	{
		JobStop st = ownStop(drv, a[0]);
		String ref = decode(a[1]);
		if (st == null)
			return "jobstoppiece " + a[0] + " " + ref + notOwn(drv);
		String[] p = DispatchData.findPiece(st, ref, a[6]);
		boolean added = p == null;
		if (added)
			p = DispatchData.pad(new String[0], 17);
		String[] from = { ref, a[3], a[4], a[5], a[6], a[8], a[10], a[11] };
		int[] to = { 0, 2, 3, 6, 4, 9, 13, 10 };
		for (int i = 0; i < to.length; i++)
			if (from[i].length() > 0)
				p[to[i]] = from[i];
		p[5] = a[7].equals("+") || a[7].equals("-") ? "C" : "";
		p[8] = a[2];
		p[12] = a[9];
		if (added)
			data.addPiece(st, p);
		return "jobstoppiece " + st.f[0] + " " + ref + " " + a[6] + (p[5].equals("C") ? " done" : " not done") + " source=" + a[9]
			+ (added ? " (new piece)" : "") + " at " + a[2];
	}

	private static String notOwn(Driver drv)
	{
		return " ignored: not a job stop on " + drv.user + "'s manifests";
	}

	private String clearJobStop(Driver drv, String[] a)
	{
		JobStop st = ownStop(drv, a[0]);
		if (st == null)
			return "clearjobstop " + a[0] + notOwn(drv);
		// Empty fields leave the value unchanged. The late-reason note comes encoded twice.
		String[] v = { a[1], decode(a[2]), a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], decode(decode(a[12])), a[13], a[14] };
		int[] to = { 5, 33, 34, 36, 35, 37, 38, 39, 6, 7, 44, 45, 46, 50 };
		String[] names = { "status=", "pod=", "at ", "wait=", "arrive=", "depart=", "arrivesource=", "sign=", "pieces=", "weight=",
			"late=", "note=", "departsource=", "cod=" };
		StringBuilder line = new StringBuilder("clearjobstop " + st.f[0]);
		for (int i = 0; i < to.length; i++)
			if (v[i].length() > 0)
			{
				st.f[to[i]] = v[i];
				line.append(' ').append(names[i]).append(i == 7 ? v[i].length() + " chars" : v[i]);
			}
		return line.toString();
	}

	private String markMessage(Driver drv, String cmd, String id)
	{
		for (Message m : data.messages)
			if (m.driverId.equals(drv.id) && String.valueOf(m.id).equals(id.trim()))
			{
				m.status = cmd.equals("clearmessage") || m.status.equals("X") ? "X" : "R";
				return cmd + " " + id + " -> " + m.status;
			}
		return cmd + " " + id + " ignored: not a message of " + drv.user;
	}

	private String addOrderEvent(String[] a)
	{
		JobStop st = data.stops.get(a[0]);
		String e = "addorderevent " + (a[0].length() > 0 ? a[0] : "(no stop)") + (st != null ? " order=" + st.f[19] : "")
			+ " type=" + decode(a[1]) + " ref=" + decode(a[3]) + " note=" + decode(a[2]) + " at " + a[4];
		if (events.contains(e))
			return e + " (repeat, ignored)";
		events.add(e);
		return e;
	}

	private String selfAssign(Driver drv, String[] a)
	{
		String ref = decode(a[3]).trim(), line = "selfassign " + ref + " type=" + decode(a[1]) + " note=" + decode(a[2]) + " at " + a[4];
		Manifest m = own(drv, a[0]);
		for (Manifest each : data.manifests.values())   // no manifest given: the driver's latest open one
			if (a[0].length() == 0 && each.open && each.driver == drv)
				m = each;
		if (m == null || !m.open)
			return line + " refused: no open manifest " + a[0];
		StringBuilder found = new StringBuilder();
		for (Job j : data.jobs.values())
			if ((j.manifest == null || j.manifest == m) && matches(j, ref))
			{
				found.append(" job ").append(j.f[1]).append(j.manifest == m ? " (already there)" : "").append(" stops");
				for (JobStop st : j.stops)
				{
					if (j.manifest == null)
						data.assign(st, m);
					found.append(' ').append(st.f[0]);
				}
				j.manifest = m;
			}
		return line + (found.length() > 0 ? " -> manifest " + m.id + ":" + found : ": no unassigned job matches");
	}

	/** Whether the reference is the job's ID, number, order number or one of its piece references. */
	private static boolean matches(Job j, String ref)
	{
		boolean match = ref.length() > 0 && (ref.equalsIgnoreCase(j.f[0]) || ref.equalsIgnoreCase(j.f[1]) || ref.equalsIgnoreCase(j.f[5]));
		for (JobStop st : j.stops)
			for (String[] p : st.pieces)
				match |= ref.length() > 0 && ref.equalsIgnoreCase(p[0]);
		return match;
	}

	private String addStop(Driver drv, String[] a)
	{
		JobStop st = ownStop(drv, a[0]);
		if (st == null)
			return "addstop " + a[0] + notOwn(drv);
		StringBuilder line = new StringBuilder("addstop " + a[0] + " job " + st.job.f[1] + ":");
		for (int i = 1; i < a.length; i++)
		{
			String code = a[i].trim(), there = null;
			for (JobStop each : st.job.stops)
				if (each.f[DispatchData.SHIPTO].equalsIgnoreCase(code))
					there = each.f[0];
			if (code.length() == 0)
				continue;
			if (!data.locations.containsKey(code.toUpperCase()))
				line.append(' ').append(code).append(" unknown");
			else if (there != null)
				line.append(' ').append(code).append(" already ").append(there);
			else
			{
				JobStop added = data.newStop(String.valueOf(nextStopId++), st.job, "D", st.f[3], st.f[4], "N", code);
				added.f[DispatchData.PIECES] = "0";
				data.assign(added, st.manifest);
				line.append(' ').append(code).append(" -> ").append(added.f[0]);
			}
		}
		return line.toString();
	}

	private String mobileMessage(Driver drv, String a)
	{
		String[] p = args(a, 2);
		String e = drv.user + ": " + decode(p[0]) + (p[1].length() > 0 ? " (reply to " + p[1] + ")" : "");
		boolean repeat = e.equals(lastDriverMessage);
		lastDriverMessage = e;
		return "mobilemessage from " + e + (repeat ? " (repeat, ignored)" : "");
	}

	private String manifestMap(String[] a)
	{
		String fix = a[1] + " " + a[2] + " at " + a[3] + " speed=" + a[4] + " course=" + a[5] + " " + a[7];
		if (!gps.containsKey(a[0]))
			gps.put(a[0], new ArrayList<String>());
		boolean repeat = gps.get(a[0]).contains(fix);
		if (!repeat)
			gps.get(a[0]).add(fix);
		return "manifestmap " + a[0] + " " + fix + (repeat ? " (repeat, ignored)" : "");
	}

	// ---- other commands ----

	private String getMessages(Driver drv, String[] t)
	{
		for (int i = 4; i + 1 < t.length; i += 2)   // queued driver messages come along
			if (t[i].trim().equals("mobilemessage"))
				log(mobileMessage(drv, t[i + 1]));
		int last = number(arg(t, 3));
		TreeMap<Integer, Message> newest = new TreeMap<Integer, Message>(Collections.reverseOrder());
		for (Message m : data.messages)
			if (m.driverId.equals(drv.id) && m.id > last && !m.status.equals("X"))
				newest.put(m.id, m);
		StringBuilder b = new StringBuilder(), ids = new StringBuilder();
		for (Message m : newest.values())
		{
			add(b, "~", m.id + "|" + m.status + "|" + clean(m.header) + "|" + clean(m.text) + "|" + m.type);
			add(ids, " ", m.id);
			m.status = m.type.equals("5") ? "X" : m.status.equals("N") ? "U" : m.status;   // a new-job notice goes once
		}
		return say("getmessagesq " + drv.user + " after " + last + ": [" + ids + "]", b.toString());
	}

	/** Takes the jobs of the job stops off the manifest; they become unassigned again. */
	private String rejectJob(Driver drv, String ids)
	{
		List<Job> jobs = new ArrayList<Job>();
		for (String id : ids.split("!"))
		{
			JobStop st = data.stops.get(id.trim());
			if (st == null || (st.manifest != null && st.manifest.driver != drv))
				return say("rejectjob " + ids + " refused: " + id + " is not a job stop of " + drv.user, "Unknown job stop " + clean(id));
			for (JobStop each : st.job.stops)
				if (st.manifest != null && each.f[DispatchData.STATUS].equals("C"))
					return say("rejectjob " + ids + " refused: job " + st.job.f[1] + " has completed stops", "Job has completed stops");
			if (st.manifest != null && !jobs.contains(st.job))
				jobs.add(st.job);
		}
		StringBuilder line = new StringBuilder("rejectjob " + ids + ":" + (jobs.isEmpty() ? " already off the manifest" : ""));
		for (Job j : jobs)
		{
			line.append(" job ").append(j.f[1]).append(" off manifest ").append(j.manifest.id).append(" stops");
			j.manifest = null;
			for (JobStop st : j.stops)
			{
				st.manifest = null;
				st.seq = 0;
				st.f[DispatchData.STATUS] = "N";
				line.append(' ').append(st.f[0]);
			}
		}
		return say(line.toString(), "OK");
	}

	private String closeManifest(Driver drv, String[] t)
	{
		String id = arg(t, 2), what = "closemanifest " + id;
		Manifest m = own(drv, id);
		if (m == null)
			return say(what + " refused: not a manifest of " + drv.user, "Unknown manifest");
		int open = 0;
		for (JobStop st : data.stopsOf(m))
			open += st.f[DispatchData.STATUS].equals("C") ? 0 : 1;
		if (m.open && open > 0)
			return say(what + " refused: " + open + " job stop(s) not completed", "More stops");
		what += (m.open ? " closed" : " already closed") + ", out of service " + arg(t, 3) + ", end mileage " + arg(t, 4);
		m.open = false;
		return say(what, "OK");
	}
}
