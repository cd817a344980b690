/*
 * A stand-in for the native client engine (the library JalnolixMobileTogetherClientAndroid that
 * MobileTogetherCoreAPI loads), for running the app under Robolectric. It is NOT the engine: it is
 * a Robolectric shadow of MobileTogetherCoreAPI that implements only the natives the app's jobs
 * call (start, page display, editing values, button actions and subpages, menu entries and
 * credentials, submit and the design's server round trips, change password, device requests,
 * push and purchases, playback of the design's recorded test run, saved state of a running
 * solution, licence return); every other native returns 0, false or null.
 * robolectric.properties names it in "shadows" and the app's package in "instrumentedPackages".
 *
 * It keeps the design that the app hands it (the bytes of src/main/res/raw/content, through
 * SetCustomizedAppDesignFileContent), the values set on it, the current page and what the Java side
 * reads after an action.
 *
 * A running solution (one Initialize) stays until it is uninitialized, so a recreated working screen
 * goes on with its key (HasWorkflowManagement). SaveRunningSolutionState keeps its page, subpage and
 * values in memory under the server name and design path that Initialize got; IsRunningSolution
 * asks by them, and Initialize with the restore flag (its first argument) gives that state back to
 * the running solution under its key and makes no new run.
 *
 * Design format (UTF-8 text, one statement a line; "#" starts a comment line; a value with spaces
 * goes in double quotes):
 *   design <name> [access=never|ondemand]      access=never: the solution never asks the server
 *   page <Name> [title="..."] [submit=<Page>] [tabs=<Page>|<Page>]
 *                                              the first page is the start page; submit= names the
 *                                               page shown after a successful submit (and shows
 *                                               the Submit entry); tabs= names pages shown beside
 *                                               it as tabs (SetFocusedPage picks the tab)
 *                         [refresh=true]        shows the Refresh entry, which loads the page's
 *                                               values anew from the design
 *   control <kind> <name> [text="..."] [value="..."] [values="a|b|c"] [hint="..."]
 *                         [visible=false] [enabled=false]
 *       kinds: label edit combo check radio toggle button date time slider image table line plus
 *       richtext signature video geomap; GetKind gives the numbers the working screen's
 *       createView tests: page 2, table 3, toggle 8, label 9, edit 10, combo 11, date 12,
 *       time 13, image 15, check 16, button 17, line 21, plus 22 (the placeholder that appends a
 *       repeating element), radio 24, signature 25, slider 29, video 30, geomap 31, richtext 32
 *       (date values are yyyy-mm-dd, times hh:mm, a multi-select value is a|b, a signature's
 *       value is the picture that SetImageValue gets, a PNG in Base64)
 *     styles: color= background= bordercolor= (#rrggbb), size= (text size step 1-5, or -pixels),
 *       bold= italic= multi= (a multi-select combo) true|false, align=left|center|right,
 *       width= (the number GetControlWidthOrHeight gives; 1 fills the width), border= min= max=
 *     image data="<Base64 picture>"; table rows="a|b;c|d" [head=#rrggbb]: its label cells, the
 *       first row coloured, laid out by GetTableInfosAbsoluteLayout and
 *       GetTableCellContentsAbsoluteLayout in equal columns
 *       [repeat="a|b"]: the rows after the first are a repeating row group, each with a minus on its
 *       right, then a plus that appends a row of repeat (AppendRepeatingElement; no changes reported)
 *     plus rows="a|b": AppendRepeatingElement turns the placeholder into a table of those rows with
 *       a minus beside it (DeleteRepeatingElement deletes it), and a new placeholder follows it;
 *       the page is laid out anew (its root is among the changes)
 *   action <button> <what> [arguments]         run in the order written when the button is pressed:
 *       set <control> "<text>"   sets a value ({name} is replaced by the value of control name)
 *       message "<text>" [title="..."]   a message box with OK; the rest runs after it is answered
 *       page <Page>              shows that page        open <Page>   opens it as a subpage
 *       close                    closes the subpage     submit        sends the page's values
 *       timer <ms> <control>     reloads the page every ms milliseconds until another page shows;
 *                                each reload adds 1 to the value of control
 *       device <kind> [numbers or control names] [Key=value ...]   a request for the device: the
 *                                answer is {-1, kind number, arguments} (a control name gives its id);
 *                                the keys are what the GetLast* natives give, named after them (e.g.
 *                                OpenInBrowserURL; a list is a|b; Attachments="name:text|..."); the
 *                                rest runs on the next HandleActions. Kinds, numbered from 1:
 *                                DEVICE_REQUESTS
 *                                camera, gallery, videorecord, barcode: Result=<control> names the
 *                                control whose value the result becomes (the photo or chosen image
 *                                as its picture, the recorded video's path, the scanned text), set
 *                                by the next HandleActions; BarcodeToScanFilter="n|..." the formats
 *                                to scan; the result or its cancel is reported
 *       http <METHOD> <url> <control>   the engine's HTTP request through the app's MakeHttpRequest
 *                                (a url that starts with / is on the server named at Initialize):
 *                                control gets the answer's body, or its error text
 *       websocket open <url> <control>   opens the app's web socket (EnsureWebSocket; a url that
 *                                starts with / as for http, with ws: for http:); each message that
 *                                it receives (ProgressWebSocketReceivedMessage) becomes the value
 *                                of control, which the app shows (HandleProgressInstanceDataChanges)
 *       websocket send "<text>"  the app sends the text on it (SendAsyncProgressUpdate)
 *       websocket close          closes it
 *                                http and websocket run from the action's task (the next
 *                                HandleActions), not from the press
 *   page key modal=true: the page opens as a subpage in a dialog of its own (else inline)
 *   playback <kind> [arguments]                 one step of the design's recorded test run, in order:
 *       text <control> "<text>"  types the text     press <button>   presses the button
 *       answer <n>               answers the message box with its button n
 *     [delay=<ms>]               the time the step waits before it runs
 *     A run whose design has steps plays them back until ClearPlaybackTestRuns or AbortPlayback
 *     (the app clears them on a start that is no playback); RecordPlaybackError stops the test
 *     run; the results stay in the report list (no server takes them).
 *     Modes of the run, keys of the design line (or set by a test in request, by the same name):
 *     PlaybackModeStepping=true, PlaybackFinalVerificationRequired=true; a test may add playback
 *     lines to designFile() before the run starts.
 *
 * Ids: page n (from 1) has the root id n*100, its controls n*100+1, n*100+2, ...; a design handle
 * is the same id as its instance. The long[] results of the natives (and GetInstanceDataChanges)
 * list the ids whose values changed; the root id of the current page is in it when the page was
 * replaced (start, next page, subpage opened or closed; IsNewPageCreated is then true once).
 * A message box waits while GetLastMessageBoxButtonCount() > 0; after SetMessageBoxResult,
 * HandleActions runs the rest of the button's actions.
 * A submit posts the values as JSON through the app's HttpRequestSender to
 * <server from Initialize>/enginestub/submit; a failure leaves its text in GetLastErrorString.
 * Its request carries, as Basic authorization, the user name and password that Initialize got,
 * or SetWorkflowCredentials after it (none while the user name is empty). ChangePassword posts
 * {"password": new} through the app's MakeHttpRequest to <its server>/enginestub/password,
 * authorized with the login name and the current password, and answers whether the server took it.
 * ReturnLicense always refuses.
 */
package enginestub;

import android.util.Base64;

import com.jalnolix.mobiletogether.common.MobileTogetherActivity;
import com.jalnolix.mobiletogether.common.MobileTogetherCoreAPI;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MobileTogetherCoreAPI.class)
public class ShadowMobileTogetherCoreAPI {

    static final String[] KIND_NAMES = {"page", "table", "toggle", "label", "edit", "combo", "date", "time", "image", "check", "button", "line", "plus", "radio", "signature", "slider", "video", "geomap", "richtext"};
    static final int[] KINDS = {2, 3, 8, 9, 10, 11, 12, 13, 15, 16, 17, 21, 22, 24, 25, 29, 30, 31, 32};
    /** Style keys of a control line and the style numbers the working screen asks for. */
    static final String[] STYLE_NAMES = {"color", "background", "bold", "italic", "align", "border", "bordercolor", "min", "max", "multi"};
    static final int[] STYLES = {16, 18, 20, 21, 24, 54, 55, 62, 63, 84};

    static class Control {
        long id;
        int kind;
        String name;
        Page page;
        Control table;                // the table of a cell
        boolean repeated;             // a table that a plus appended: a minus beside it deletes it
        List<Control> groups;         // a table's repeating row group (repeat=): its rows, then the placeholder
        Map<String, String> keys = new HashMap<>();
        List<Action> actions = new ArrayList<>();
    }

    static class Page extends Control {
        List<Control> controls = new ArrayList<>();
    }

    static class Action {
        String what;
        List<String> args = new ArrayList<>();
        Map<String, String> keys = new HashMap<>();
    }

    static class Design {
        String name = "";
        boolean accessNever;
        Map<String, String> keys = new HashMap<>();   // the keys of the design line
        List<Page> pages = new ArrayList<>();
        Map<Long, Control> byId = new HashMap<>();
        List<Action> steps = new ArrayList<>();   // the recorded test run (playback lines)
    }

    /** One running solution (workflow). */
    static class Run {
        Design design;
        String serverUrl;
        Map<Long, String> values = new HashMap<>();
        Page page;
        Page mainPage;                // set while a subpage is shown
        boolean newPage;
        ArrayDeque<Action> pending = new ArrayDeque<>();
        List<Long> changes = new ArrayList<>();
        String message, messageTitle; // a message box that waits for its answer
        Map<Long, Long> infos = new HashMap<>(); // SaveInstanceDataInfo: key -> instance id
        boolean relaidOut;            // the page was laid out anew: HandleActions reports its root once
        int timerMs;                  // the page reloads on a timer (action timer)
        String timerTarget;
        String stateInfo = "";        // the Java side's state of the solution (SetRunningSolutionStateInfo)
        int focused;                  // SetFocusedPage: the shown page's tab
        boolean playing;              // the recorded test run is played back
        long key;                     // its workflow key
        String socketTarget;          // the control that gets the web socket's messages
    }

    static final Map<Long, Run> runs = new ConcurrentHashMap<>();
    static long nextKey = 1;
    static boolean initialized;
    static int lastErrorId;
    static String lastErrorString = "";

    @Resetter
    public static void reset() {
        runs.clear();
        nextKey = 1;
        initialized = false;
        lastErrorId = 0;
        lastErrorString = "";
        reported.clear();
        request.clear();
        saved.clear();
    }

    // ---------------------------------------------------------------- design

    static int kindOf(String name) {
        int i = Arrays.asList(KIND_NAMES).indexOf(name);
        if (i < 0)
            throw new IllegalArgumentException("unknown control kind " + name);
        return KINDS[i];
    }

    static Design parse(String text) {
        Design d = new Design();
        Page page = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            List<String> args = new ArrayList<>();
            Map<String, String> keys = new HashMap<>();
            split(line, args, keys);
            String word = args.get(0);
            if (word.equals("design")) {
                d.name = args.size() > 1 ? args.get(1) : "";
                d.accessNever = "never".equals(keys.get("access"));
                d.keys = keys;
            } else if (word.equals("page")) {
                page = new Page();
                page.id = (d.pages.size() + 1) * 100L;
                page.kind = 2;
                page.name = args.get(1);
                page.keys = keys;
                d.pages.add(page);
                d.byId.put(page.id, page);
            } else if (word.equals("control") && page != null) {
                Control c = new Control();
                c.kind = kindOf(args.get(1));
                c.name = args.get(2);
                c.keys = keys;
                c.page = page;
                c.id = page.id + page.controls.size() + 1;
                page.controls.add(c);
                d.byId.put(c.id, c);
                if (c.kind == 3)
                    addCells(d, c);
            } else if (word.equals("playback")) {
                Action a = new Action();
                a.what = args.get(1);
                a.args = new ArrayList<>(args.subList(2, args.size()));
                a.keys = keys;
                d.steps.add(a);
            } else if (word.equals("action") && page != null) {
                Action a = new Action();
                a.what = args.get(2);
                a.args = new ArrayList<>(args.subList(3, args.size()));
                a.keys = keys;
                find(d, args.get(1)).actions.add(a);
            } else {
                throw new IllegalArgumentException("design line not understood: " + line);
            }
        }
        if (d.pages.isEmpty())
            throw new IllegalArgumentException("the design has no page");
        for (Control c : d.byId.values())
            for (Action a : c.actions)
                if (a.what.equals("set"))
                    find(d, a.args.get(0));
                else if (a.what.equals("timer"))
                    find(d, a.args.get(1));
                else if (a.what.equals("page") || a.what.equals("open"))
                    findPage(d, a.args.get(0));
        for (Action a : d.steps)
            if (!a.what.equals("answer"))
                find(d, a.args.get(0));
        for (Page p : d.pages)
            if (p.keys.containsKey("submit"))
                findPage(d, p.keys.get("submit"));
        return d;
    }

    /**
     * A table's rows="a|b;c|d" become its label cells, ids table id * 100 + 1, + 2, ...; with repeat=
     * the rows after the first are a repeating row group: each row a repeated table of its own (id
     * table id * 100 + 51, + 52, ...), then its placeholder (table id * 100 + 99) with rows=repeat.
     */
    static List<Control> addCells(Design d, Control c) {
        List<Control> cells = new ArrayList<>();
        String[] rows = c.keys.containsKey("rows") ? c.keys.get("rows").split(";") : new String[0];
        if (c.keys.containsKey("repeat")) {
            c.groups = new ArrayList<>();
            for (int i = 1; i <= rows.length; i++) {
                Control g = new Control();
                g.kind = i < rows.length ? 3 : 22;
                g.repeated = true;
                g.name = c.name + "." + (i + 1);
                g.keys.put("rows", i < rows.length ? rows[i] : c.keys.get("repeat"));
                g.page = c.page;
                g.table = c;
                g.id = c.id * 100 + (i < rows.length ? 50 + i : 99);
                d.byId.put(g.id, g);
                c.groups.add(g);
                if (g.kind == 3)
                    addCells(d, g);
            }
            rows = new String[]{rows[0]};
        }
        for (int i = 0, n = 0; i < rows.length; i++)
            for (String cellText : rows[i].split("\\|")) {
                Control cell = new Control();
                cell.kind = 9;
                cell.name = c.name + "." + (i + 1) + "." + (++n);
                cell.keys.put("text", cellText);
                if (i == 0 && c.keys.containsKey("head"))
                    cell.keys.put("background", c.keys.get("head"));
                cell.page = c.page;
                cell.table = c;
                cell.id = c.id * 100 + n;
                d.byId.put(cell.id, cell);
                cells.add(cell);
            }
        return cells;
    }

    /** Splits a line into words and key=value pairs; double quotes keep spaces together. */
    static void split(String line, List<String> args, Map<String, String> keys) {
        StringBuilder word = new StringBuilder();
        boolean quoted = false, any = false, quotedWord = false;
        int eq = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c == '"') {
                quoted = !quoted;
                any = true;
                if (eq < 0)
                    quotedWord = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    String w = word.toString();
                    if (eq > 0)
                        keys.put(w.substring(0, eq), w.substring(eq + 1));
                    else
                        args.add(w);
                }
                word.setLength(0);
                any = quotedWord = false;
                eq = -1;
            } else {
                // a key is a word with '=' before any quote, as in title="..."
                if (c == '=' && eq < 0 && !quotedWord && word.length() > 0)
                    eq = word.length();
                word.append(c);
                any = true;
            }
        }
    }

    static Control find(Design d, String name) {
        for (Page p : d.pages)
            for (Control c : p.controls)
                if (c.name.equals(name))
                    return c;
        throw new IllegalArgumentException("no control named " + name);
    }

    static Page findPage(Design d, String name) {
        for (Page p : d.pages)
            if (p.name.equals(name))
                return p;
        throw new IllegalArgumentException("no page named " + name);
    }

    public static File designFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "enginestub/design.txt");
    }

    static Run run(long workflowKey) {
        return runs.get(workflowKey);
    }

    static Control control(long workflowKey, long pinst) {
        Run r = run(workflowKey);
        return r == null ? null : r.design.byId.get(pinst);
    }

    static String value(long workflowKey, long pinst) {
        Run r = run(workflowKey);
        String v = r == null ? null : r.values.get(pinst);
        return v == null ? "" : v;
    }

    static long[] ids(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = list.get(i);
        return a;
    }

    // ---------------------------------------------------------------- start

    @Implementation
    protected String SetCustomizedAppDesignFileContent(String sSavedFileName, byte[] fileContent, long nAppVersion, String sServerName, boolean bResetLicense) {
        File f = designFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            return sSavedFileName;
        }
        return f.getPath();
    }

    @Implementation
    protected boolean HasCustomizedAppDesignFileContent(String appDesignFilePath) {
        return designFile().getPath().equals(appDesignFilePath) && designFile().exists();
    }

    @Implementation
    protected boolean EnsureApiInitialized(String rsd, boolean bInBackground, boolean isCustomizedNonCloudApp) {
        initialized = true;
        return true;
    }

    @Implementation
    protected boolean IsApiInitialized() {
        return initialized;
    }

    @Implementation
    protected boolean Initialize(boolean bVirtual, String sArchiveFile, String[] parameters, boolean isCloudVersion, String sServerName, String sServerAddress, String sServerID, boolean hasEmbeddedServer, String sPort, boolean bUseSsl,
                                 int nLogoutModeAutomaticMinutes, int nClientTimeout, String sRsdPath, String sLoginName, String sPassword, boolean bSavePassword, String sAppHashKey, String sAppName, long nAppVersion,
                                 String sMobileID, String sAndroidId, String sDevice, String sClientVersion, char cDecimalSep, char cThousandsSep, String sLanguage, int ScrWidthCurrentOrientation, int ScrHeightCurrentOrientation,
                                 int nXDpi, int nYDpi, int PhysicalScreenPortraitWidth, int PhysicalScreenPortraitHeight, int PhysicalScreenLandscapeWidth, int PhysicalScreenLandscapeHeight, int ScreenPortraitWidth,
                                 int ScreenPortraitHeight, int ScreenLandscapeWidth, int ScreenLandscapeHeight, float fXDpi, float fYDpi, boolean bHasTouchScreen, boolean[] aDeviceCapabilities, int[] RGBValuesOfControls,
                                 int nHtmlTheme, int nAppDefaultHtmlTheme, float fDefaultTextSize, float fMinTextSize, long[] workflowKey) {
        String solution = Arrays.toString(new String[] {sRsdPath, sServerName});
        if (bVirtual) {
            // the restore flag: the running solution takes back its saved state, and no run is made
            workflowKey[0] = runningKey(sServerName, sRsdPath);
            Run s = saved.get(solution), r = run(workflowKey[0]);
            if (s == null || r == null) {
                lastErrorId = 12;
                lastErrorString = "No running solution " + sRsdPath + " on " + sServerName;
                return false;
            }
            r.page = s.page;
            r.mainPage = s.mainPage;
            r.values = new HashMap<>(s.values);
            return true;
        }
        saved.remove(solution);
        Run r = new Run();
        try {
            r.design = parse(new String(Files.readAllBytes(designFile().toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            lastErrorId = 2;
            lastErrorString = "The design could not be read: " + e.getMessage();
            return false;
        }
        for (Control c : r.design.byId.values())
            if (c.kind != 2 && (c.keys.containsKey("value") || c.kind == 9))
                r.values.put(c.id, c.keys.containsKey("value") ? c.keys.get("value") : c.keys.get("text"));
        String port = sPort == null || sPort.isEmpty() ? "" : ":" + sPort;
        r.serverUrl = (bUseSsl ? "https://" : "http://") + sServerAddress + port;
        synchronized (runs) {
            workflowKey[0] = nextKey++;
        }
        r.playing = !r.design.steps.isEmpty();
        r.key = workflowKey[0];
        runs.put(workflowKey[0], r);
        initializedWith.put(workflowKey[0], new String[] {sRsdPath, sServerName});
        credentials.put(workflowKey[0], new String[] {sLoginName, sPassword});
        initialized = true;
        return true;
    }

    @Implementation
    protected boolean UnInitialize(long workflowKey) {
        return runs.remove(workflowKey) != null;
    }

    @Implementation
    protected boolean UnInitializeAllSolutions() {
        runs.clear();
        return true;
    }

    /** What SaveRunningSolutionState keeps, under the solution's design path and server name as Initialize got them. */
    static final Map<String, Run> saved = new ConcurrentHashMap<>();

    /** The key of the last run of that server and design path that still runs, else 0. */
    static long runningKey(String sServerName, String sRsdPath) {
        long key = 0;
        for (Map.Entry<Long, String[]> e : initializedWith.entrySet())
            if (runs.containsKey(e.getKey()) && Arrays.equals(e.getValue(), new String[] {sRsdPath, sServerName}))
                key = Math.max(key, e.getKey());
        return key;
    }

    /** Keeps the run's page, subpage and values in memory (the directory that sState names is not written). */
    @Implementation
    protected boolean SaveRunningSolutionState(long workflowKey, String sState, boolean bFlag) {
        Run r = run(workflowKey);
        if (r == null)
            return false;
        Run s = new Run();
        s.page = r.page;
        s.mainPage = r.mainPage;
        s.values = new HashMap<>(r.values);
        saved.put(Arrays.toString(initializedWith.get(workflowKey)), s);
        return true;
    }

    /** The app asks with the server name and the design path. */
    @Implementation
    protected boolean IsRunningSolution(String sServerName, String sRsdPath) {
        return runningKey(sServerName, sRsdPath) != 0;
    }

    @Implementation
    protected boolean UnInitializeSolution(String sServerName, String sRsdPath) {
        saved.remove(Arrays.toString(new String[] {sRsdPath, sServerName}));
        return runs.remove(runningKey(sServerName, sRsdPath)) != null;
    }

    /** The stand-in keeps a run until it is uninitialized: a recreated working screen goes on with its key. */
    @Implementation
    protected boolean HasWorkflowManagement(long workflowKey) {
        return run(workflowKey) != null;
    }

    @Implementation
    protected boolean SetRunningSolutionStateInfo(long workflowKey, String sState) {
        Run r = run(workflowKey);
        if (r != null)
            r.stateInfo = sState;
        return r != null;
    }

    /** Every run of the stand-in is a running solution that can be suspended and resumed. */
    @Implementation
    protected boolean IsRunningSolutionWorkflowKey(long workflowKey) {
        return run(workflowKey) != null;
    }

    @Implementation
    protected long[] GetRunningSolutionWorkflowKeys() {
        return ids(new ArrayList<>(runs.keySet()));
    }

    @Implementation
    protected String GetRunningSolutionStateInfo(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? null : r.stateInfo;
    }

    @Implementation
    protected boolean IsServerAccessModeNever(long workflowKey) {
        Run r = run(workflowKey);
        return r != null && r.design.accessNever;
    }

    @Implementation
    protected static String GetBuildInformation() {
        return "engine stand-in (enginestub), not the native engine";
    }

    @Implementation
    protected static String EncryptDecrypt(String str, boolean bEncrypt) {
        // Base64 only keeps the stored text from being plain; it is no encryption.
        if (str == null)
            return "";
        if (bEncrypt)
            return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return str;
        }
    }

    @Implementation
    protected static String XMLEncode(String str) {
        return str == null ? "" : str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- pages

    static void showPage(Run r, Page p, boolean asSubpage) {
        if (asSubpage && r.mainPage == null)
            r.mainPage = r.page;
        else if (!asSubpage)
            r.mainPage = null;
        r.page = p;
        r.focused = 0;
        r.newPage = true;
        r.timerMs = 0;
        r.changes.add(p.id);
    }

    @Implementation
    protected int GetFirstPageCount(long workflowKey, int nIndex, boolean bFlag, String sValue) {
        Run r = run(workflowKey);
        if (r == null)
            return 0;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            r.changes.clear();
            r.pending.clear();
            showPage(r, r.design.pages.get(0), false);
        }
        return 1;
    }

    @Implementation
    protected int GetNextPageCount(long workflowKey, long pinst) {
        Run r = run(workflowKey);
        if (r == null || r.page == null)
            return 0;
        r.changes.clear();
        r.changes.add(r.page.id);
        return 1;
    }

    /** The page shown and the pages its tabs= names, shown beside it as tabs. */
    static List<Page> mainPages(Run r) {
        List<Page> pages = new ArrayList<>(Arrays.asList(r.page));
        if (r.page.keys.containsKey("tabs"))
            for (String name : r.page.keys.get("tabs").split("\\|"))
                pages.add(findPage(r.design, name));
        return pages;
    }

    @Implementation
    protected long GetCurrentPageInstanceData(long workflowKey) {
        Run r = run(workflowKey);
        return r == null || r.page == null ? 0 : r.focused < mainPages(r).size() ? mainPages(r).get(r.focused).id : 0;
    }

    @Implementation
    protected boolean SetFocusedPage(long workflowKey, int whichMainPage) {
        Run r = run(workflowKey);
        if (r == null)
            return false;
        r.focused = whichMainPage;
        // the changes of the last action went back with it; a tab switch (its listener reads the
        // changes, also while the tab host is filled anew) changes nothing
        r.changes.clear();
        return true;
    }

    @Implementation
    protected long GetActiveInstanceRoot(long workflowKey) {
        return GetCurrentPageInstanceData(workflowKey);
    }

    @Implementation
    protected boolean IsOnActiveInstanceRoot(long workflowKey, long instanceData) {
        Control c = control(workflowKey, instanceData);
        return c != null && (c.page != null ? c.page.id : c.id) == GetCurrentPageInstanceData(workflowKey);
    }

    @Implementation
    protected boolean IsCurrentPageMainPage(long workflowKey) {
        Run r = run(workflowKey);
        return r == null || r.mainPage == null;
    }

    @Implementation
    protected int GetCurrentMainPageCount(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? 0 : r.page == null ? 1 : mainPages(r).size();
    }

    @Implementation
    protected long GetNextSubpageInstanceData(long workflowKey) {
        Run r = run(workflowKey);
        return r == null || r.mainPage == null ? 0 : r.page.id;
    }

    @Implementation
    protected boolean IsSubpageAsModalDialog(long workflowKey) {
        Run r = run(workflowKey);
        return r != null && r.mainPage != null && "true".equals(r.page.keys.get("modal"));
    }

    @Implementation
    protected int IsReloadPageOnTimer(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? 0 : r.timerMs;
    }

    /** Reloads the page: the value of the timer's control goes up by 1, and the page comes back. */
    @Implementation
    protected long[] ReloadPageOnTimer(long workflowKey) {
        Run r = run(workflowKey);
        if (r == null || r.timerMs == 0)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            Control c = find(r.design, r.timerTarget);
            r.values.put(c.id, String.valueOf(GetValueLong(workflowKey, c.id) + 1));
            r.changes.clear();
            r.changes.add(r.page.id);
            return ids(r.changes);
        }
    }

    @Implementation
    protected long[] CloseSubpage(long workflowKey) {
        Run r = run(workflowKey);
        if (r == null)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            r.changes.clear();
            if (r.mainPage != null)
                showPage(r, r.mainPage, false);
            return ids(r.changes);
        }
    }

    @Implementation
    protected long[] OnBackButtonPressed(long workflowKey, boolean preventGoBack) {
        Run r = run(workflowKey);
        // On the main page the engine has nothing to do; the app goes back itself.
        return r == null || r.mainPage == null ? null : CloseSubpage(workflowKey);
    }

    @Implementation
    protected boolean IsNewPageCreated(long workflowKey) {
        Run r = run(workflowKey);
        boolean b = r != null && r.newPage;
        if (b)
            r.newPage = false;
        return b;
    }

    @Implementation
    protected boolean IsOrientationPortrait(long workflowKey) {
        return true;
    }

    /**
     * True when the engine switches to the view sizes locally: it always can, as one layout serves
     * every size (answering false at unchanged sizes made the check after each action lay the page
     * out anew and ask for actions again, without end).
     */
    @Implementation
    protected boolean TrySetOrientationLocally(long workflowKey, boolean bOnlyCheckIfPossible, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        return run(workflowKey) != null;
    }

    // ---------------------------------------------------------------- page tree

    @Implementation
    protected long[] GetChildren(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        if (!(c instanceof Page))
            return new long[0];
        long[] a = new long[((Page) c).controls.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = ((Page) c).controls.get(i).id;
        return a;
    }

    @Implementation
    protected long GetParent(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        return c == null || c.page == null ? 0 : c.table != null ? c.table.id : c.page.id;
    }

    @Implementation
    protected long GetDesignData(long workflowKey, long pinst) {
        return control(workflowKey, pinst) == null ? 0 : pinst;
    }

    @Implementation
    protected long GetID(long workflowKey, long pinst) {
        return GetDesignData(workflowKey, pinst);
    }

    @Implementation
    protected int GetKind(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        return c == null ? 0 : c.kind;
    }

    /** A placeholder's design data is the element that it appends: a table. */
    @Implementation
    protected int GetDesignDataKind(long workflowKey, long pinst) {
        return IsAppendRepeatingElementPlaceholder(workflowKey, pinst) ? 3 : GetKind(workflowKey, pinst);
    }

    @Implementation
    protected String GetName(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        return c == null ? null : c.name;
    }

    @Implementation
    protected long GetFirstChildOfDesignDataKind(long workflowKey, long pinst, int designDataKind) {
        Control c = control(workflowKey, pinst == 0 ? GetCurrentPageInstanceData(workflowKey) : pinst);
        if (c instanceof Page)
            for (Control child : ((Page) c).controls)
                if (child.kind == designDataKind)
                    return child.id;
        return 0;
    }

    @Implementation
    protected long FindAncestorOrSelfOfDesignDataKind(long workflowKey, long pinst, int designDataKind) {
        for (Control c = control(workflowKey, pinst); c != null; c = c.page)
            if (c.kind == designDataKind)
                return c.id;
        return 0;
    }

    // ---------------------------------------------------------------- styles (2 visible, 6 value, 7 text, 11 enabled, 15 hint)

    @Implementation
    protected int[] GetStyleKindsToSet(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        if (c == null)
            return new int[0];
        List<Integer> styles = new ArrayList<>();
        if (c.keys.containsKey("visible"))
            styles.add(2);
        if (c.keys.containsKey("enabled"))
            styles.add(11);
        if (GetHasStyleValueText(workflowKey, pinst, 7) != null)
            styles.add(7);
        if (c.keys.containsKey("hint"))
            styles.add(15);
        if (c.kind != 2 && c.kind != 9 && c.kind != 17)
            styles.add(6);
        if (c.keys.containsKey("size"))
            styles.add(12);
        for (int i = 0; i < STYLES.length; i++)
            if (c.keys.containsKey(STYLE_NAMES[i]))
                styles.add(STYLES[i]);
        int[] a = new int[styles.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = styles.get(i);
        return a;
    }

    @Implementation
    protected String GetHasStyleValueText(long workflowKey, long pinst, int which) {
        Control c = control(workflowKey, pinst);
        if (c == null)
            return null;
        if (which == 15)
            return c.keys.get("hint");
        if (which == 24)
            return c.keys.get("align");
        if (which == 56 && c.kind == 2)
            return c.keys.get("title");   // a page's tab name
        if (which != 7)
            return null;
        if (c.kind == 2)
            return c.keys.get("title");
        if (c.kind == 9)
            return value(workflowKey, pinst);
        return c.kind == 10 || c.kind == 11 ? null : c.keys.get("text");
    }

    @Implementation
    protected boolean GetHasStyleValueBool(long workflowKey, long pinst, int which, boolean[] br) {
        Control c = control(workflowKey, pinst);
        String key = which == 2 ? "visible" : which == 11 ? "enabled" : style(which);
        if (c == null || key == null || !c.keys.containsKey(key))
            return false;
        br[0] = Boolean.parseBoolean(c.keys.get(key));
        return true;
    }

    @Implementation
    protected boolean GetStyleValueBool(long workflowKey, long pinst, int which) {
        boolean[] b = new boolean[1];
        if (GetHasStyleValueBool(workflowKey, pinst, which, b))
            return b[0];
        return which == 2 || which == 11;
    }

    /** The style key of a style number, null when the format has none. */
    static String style(int which) {
        for (int i = 0; i < STYLES.length; i++)
            if (STYLES[i] == which)
                return STYLE_NAMES[i];
        return null;
    }

    /** Colours are written #rrggbb; the natives hand them over as red, green, blue. */
    @Implementation
    protected boolean GetHasStyleValueColor(long workflowKey, long pinst, int whichColorExtstyle, int[] pcr) {
        Control c = control(workflowKey, pinst);
        String v = c == null || style(whichColorExtstyle) == null ? null : c.keys.get(style(whichColorExtstyle));
        if (v == null || !v.startsWith("#"))
            return false;
        int rgb = Integer.parseInt(v.substring(1), 16);
        pcr[0] = rgb >> 16 & 255;
        pcr[1] = rgb >> 8 & 255;
        pcr[2] = rgb & 255;
        return true;
    }

    @Implementation
    protected boolean GetHasStyleValueLong(long workflowKey, long pinst, int which, long[] lr) {
        Control c = control(workflowKey, pinst);
        String v = c == null || style(which) == null ? null : c.keys.get(style(which));
        if (v == null)
            return false;
        lr[0] = Long.parseLong(v);
        return true;
    }

    /** size=: 1 to 5 are the text size steps, a negative number a size in pixels. */
    @Implementation
    protected int GetTextSize(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        return c == null || !c.keys.containsKey("size") ? 0 : Integer.parseInt(c.keys.get("size"));
    }

    /** width=: the number the working screen tests (1 fills the width). */
    @Implementation
    protected long GetControlWidthOrHeight(long workflowKey, long pinst, boolean bWidth) {
        Control c = control(workflowKey, pinst);
        return c == null || !bWidth || !c.keys.containsKey("width") ? 0 : Long.parseLong(c.keys.get("width"));
    }

    // ---------------------------------------------------------------- images, rich text, tables

    /** An image's data= is its picture in Base64; a signature's picture is its value (SetImageValue). */
    @Implementation
    protected byte[] GetChartOrImage(long workflowKey, long pinst) {
        Control c = control(workflowKey, pinst);
        String v = c == null ? null : !value(workflowKey, pinst).isEmpty() ? value(workflowKey, pinst) : c.keys.get("data");
        return v == null ? null : Base64.decode(v, Base64.DEFAULT);
    }

    @Implementation
    protected String GetValueRichTextHtml(long workflowKey, long instanceData) {
        return value(workflowKey, instanceData);
    }

    @Implementation
    protected boolean IsAppendRepeatingElementPlaceholder(long workflowKey, long pinst) {
        return GetKind(workflowKey, pinst) == 22;
    }

    /**
     * The placeholder's instance becomes the appended element, a table of the placeholder's rows=
     * with a minus beside it; a new placeholder follows it, its id in pinstBefore[0]. The page is
     * laid out anew, so its root is among the changes.
     */
    @Implementation
    protected long[] AppendRepeatingElement(long workflowKey, long pinst, long[] pinstBefore) {
        Run r = run(workflowKey);
        Control c = control(workflowKey, pinst);
        if (c == null || c.kind != 22)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            Control ph = new Control();
            ph.kind = 22;
            ph.name = c.name;
            ph.keys = c.keys;
            ph.page = c.page;
            ph.table = c.table;   // a row group's placeholder: the new row is the table's
            for (ph.id = c.table != null ? c.table.id * 100 + 51 : c.page.id + 1; r.design.byId.containsKey(ph.id); ph.id++)
                ;
            List<Control> siblings = c.table != null ? c.table.groups : c.page.controls;
            siblings.add(siblings.indexOf(c) + 1, ph);
            r.design.byId.put(ph.id, ph);
            c.kind = 3;
            c.keys = new HashMap<>(c.keys);
            c.repeated = true;
            for (Control cell : addCells(r.design, c))
                r.values.put(cell.id, cell.keys.get("text"));
            pinstBefore[0] = ph.id;
            r.changes.clear();
            if (c.table == null)   // (the Java side lays a row group's table out anew itself)
                r.changes.add(GetCurrentPageInstanceData(workflowKey));
            return ids(r.changes);
        }
    }

    /** Deletes an appended element and its cells. */
    @Implementation
    protected long[] DeleteRepeatingElement(long workflowKey, long pinst) {
        Run r = run(workflowKey);
        Control c = control(workflowKey, pinst);
        if (c == null || !c.repeated)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            for (Control cell : cells(r, c)) {
                r.design.byId.remove(cell.id);
                r.values.remove(cell.id);
            }
            c.page.controls.remove(c);
            if (c.table != null)
                c.table.groups.remove(c);
            r.design.byId.remove(c.id);
            r.changes.clear();
            return new long[0];
        }
    }

    static List<Control> cells(Run r, Control table) {
        List<Control> cells = new ArrayList<>();
        for (long id = table.id * 100 + 1; r.design.byId.containsKey(id); id++)
            cells.add(r.design.byId.get(id));
        return cells;
    }

    /** A table's cells row by row, then those of each row of its row group (null for the placeholder's). */
    static List<Control> lines(Run r, Control t) {
        List<Control> cells = cells(r, t);
        for (Control g : t.groups == null ? List.<Control>of() : t.groups)
            cells.addAll(g.kind == 3 ? cells(r, g) : Arrays.asList(new Control[columns(r, t)]));
        return cells;
    }

    static int columns(Run r, Control t) {
        return cells(r, t).size() / (t.groups != null ? 1 : t.keys.get("rows").split(";").length);
    }

    /** One scroll area with the table's rows of label cells; no scroll handles, no loading areas. */
    @Implementation
    protected long[] GetTableInfosAbsoluteLayout(long workflowKey, long pinst) {
        Control t = control(workflowKey, pinst);
        if (t == null || t.kind != 3)
            return null;
        List<Control> cells = lines(run(workflowKey), t);
        int columns = columns(run(workflowKey), t), rows = cells.size() / columns;
        List<Long> a = new ArrayList<>(Arrays.asList(0L, 0L, 0L, 0L, 0L, 0L, 1L, t.repeated ? 1L : 0L, t.groups != null ? 1L : 0L, (long) rows, (long) columns, 0L));
        for (Control cell : cells)
            a.addAll(cell == null ? List.of(-1L) : Arrays.asList(0L, cell.id, 9L));
        a.add(998L);
        return ids(a);
    }

    /** Lays the cells out in a grid of equal columns, each row as high as its highest view; each cell gets a frame. */
    @Implementation
    protected long[] GetTableCellContentsAbsoluteLayout(long workflowKey, long pinstRow, long pinstCell, long pinstDestTable, long[] tableRectPlusTopBorder) {
        Run r = run(workflowKey);
        Control t = control(workflowKey, pinstRow);
        List<Control> cells = lines(r, t);
        int columns = columns(r, t), rows = cells.size() / columns;
        int width = (int) pinstCell, cellWidth = width / columns;
        int rowHeight = (int) (40 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        List<Long> a = new ArrayList<>(Arrays.asList(0L, t.id, 3L, 0L, 0L, 0L, (long) width, (long) rows * rowHeight, -1L));
        for (int i = 0; i < cells.size(); i++) {
            long left = i % columns * cellWidth, top = i / columns * rowHeight;
            // each row of a row group has its minus, the placeholder its plus (type 22) on its right
            if (i % columns == 0 && i / columns >= rows - (t.groups == null ? 0 : t.groups.size()))
                a.addAll(Arrays.asList(t.groups.get(i / columns - rows + t.groups.size()).id, 22L, 0L, 0L, top, (long) width, top + rowHeight, -1L));
            if (cells.get(i) == null)
                continue;
            // the first cell is the root of the table's layout (a minus beside it is placed once)
            a.addAll(Arrays.asList(cells.get(i).id, 9L, i == 0 ? 1L : 0L, left, top, left + cellWidth, top + rowHeight, 0L, left, top, left + cellWidth, top + rowHeight));
        }
        a.set(0, (long) a.size());
        a.addAll(Arrays.asList(999L, 0L, 999L, 0L, 999L, 0L, 999L));
        return ids(a);
    }

    // ---------------------------------------------------------------- values

    @Implementation
    protected String GetValueText(long workflowKey, long pinst, boolean bFlag) {
        Control c = control(workflowKey, pinst);
        // a multi-select combo shows its chosen entries as a list
        if (c != null && "true".equals(c.keys.get("multi")))
            return value(workflowKey, pinst).replace("|", ", ");
        return value(workflowKey, pinst);
    }

    @Implementation
    protected boolean GetValueBool(long workflowKey, long pinst) {
        return Boolean.parseBoolean(value(workflowKey, pinst));
    }

    @Implementation
    protected long GetValueLong(long workflowKey, long pinst) {
        try {
            return Long.parseLong(value(workflowKey, pinst));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    protected String GetValueDate(long workflowKey, long pinst, long[] dateAsInts) {
        String v = value(workflowKey, pinst);
        String[] p = v.split("-");
        // day, month, year: the order the working screen reads them in
        for (int i = 0; i < 3 && p.length == 3 && dateAsInts != null && i < dateAsInts.length; i++)
            dateAsInts[i] = Long.parseLong(p[2 - i]);
        return v;
    }

    @Implementation
    protected String GetValueTime(long workflowKey, long pinst, int[] timeAsInts) {
        String v = value(workflowKey, pinst);
        String[] p = v.split(":");
        for (int i = 0; i < 2 && p.length == 2 && timeAsInts != null && i < timeAsInts.length; i++)
            timeAsInts[i] = Integer.parseInt(p[i]);
        return v;
    }

    @Implementation
    protected String[] GetValueMultiSelectCombo(long workflowKey, long pinst) {
        String v = value(workflowKey, pinst);
        return v.isEmpty() ? new String[0] : v.split("\\|");
    }

    @Implementation
    protected String[] GetVisibleComboBoxEntryValues(long workflowKey, long instanceData) {
        Control c = control(workflowKey, instanceData);
        String v = c == null ? null : c.keys.get("values");
        return v == null || v.isEmpty() ? new String[0] : v.split("\\|");
    }

    @Implementation
    protected boolean MaySetValueText(long workflowKey, long pinst, String sValueText) {
        return true;
    }

    /** Stores a value the user set; nothing else depends on it, so only its own id changes. */
    static synchronized long[] set(long workflowKey, long pinst, String v) {
        Run r = run(workflowKey);
        if (r == null || !r.design.byId.containsKey(pinst))
            return null;
        r.changes.clear();
        r.values.put(pinst, v);
        r.changes.add(pinst);
        return ids(r.changes);
    }

    @Implementation
    protected long[] SetValueText(long workflowKey, long pinst, String sText, boolean bCalledFromOnUpdateText) {
        return set(workflowKey, pinst, sText);
    }

    @Implementation
    protected long[] SetValueBool(long workflowKey, long pinst, boolean bNewVal) {
        return set(workflowKey, pinst, String.valueOf(bNewVal));
    }

    @Implementation
    protected long[] SetValueLong(long workflowKey, long pinst, long lNewVal) {
        return set(workflowKey, pinst, String.valueOf(lNewVal));
    }

    @Implementation
    protected long[] SetValueDate(long workflowKey, long pinst, long nYear, long nMonth, long nDay) {
        return set(workflowKey, pinst, String.format("%04d-%02d-%02d", nYear, nMonth, nDay));
    }

    @Implementation
    protected long[] SetValueTime(long workflowKey, long pinst, int nHour, int nMinute) {
        return set(workflowKey, pinst, String.format("%02d:%02d", nHour, nMinute));
    }

    /** A drawn signature: its picture (PNG) is kept in Base64 as its value. */
    @Implementation
    protected long[] SetImageValue(long workflowKey, byte[] imageData, long pinst) {
        return set(workflowKey, pinst, Base64.encodeToString(imageData, Base64.NO_WRAP));
    }

    @Implementation
    protected long[] SetValueMultiSelectCombo(long workflowKey, long pinst, String[] vals) {
        return set(workflowKey, pinst, vals == null ? "" : String.join("|", vals));
    }

    // ---------------------------------------------------------------- actions

    @Implementation
    protected boolean GetHasAnyControlAction(long workflowKey, long pinstRoot, boolean bVisible) {
        Control c = control(workflowKey, pinstRoot);
        // no long-press actions in this format
        return c != null && !bVisible && !c.actions.isEmpty();
    }

    @Implementation
    protected long[] OnDesignControlButtonPressed(long workflowKey, long instanceData, boolean bViaKeyboard) {
        Run r = run(workflowKey);
        Control c = control(workflowKey, instanceData);
        if (r == null || c == null)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            r.pending.clear();
            r.pending.addAll(c.actions);
        }
        return runPending(r);
    }

    /** The page is laid out anew at the same sizes; its root comes back from the next HandleActions. */
    @Implementation
    protected int SetOrientationRemotePageCount(long workflowKey, boolean bIsPhonePortrait, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        Run r = run(workflowKey);
        if (r == null || r.page == null)
            return 0;
        r.relaidOut = true;
        return 1;
    }

    @Implementation
    protected long SetIsSubPageOrientationPortraitInstanceData(long workflowKey, boolean bIsPhonePortrait, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        return SetOrientationRemotePageCount(workflowKey, bIsPhonePortrait, nWidth, nHeight, nMobileID, nMobileVersion, nDevice, nOrientation, nWidthLandscape, nHeightLandscape, nWidthPortrait, nHeightPortrait) == 0 ? 0 : run(workflowKey).page.id;
    }

    @Implementation
    protected long[] HandleActions(long workflowKey) {
        Run r = run(workflowKey);
        if (r != null && r.relaidOut && r.message == null) {
            r.relaidOut = false;
            return new long[] {GetCurrentPageInstanceData(workflowKey)};
        }
        // null: nothing is pending, or a message box still waits for its answer
        return r == null || r.pending.isEmpty() || r.message != null ? null : runPending(r);
    }

    /** Runs the pending actions until they are done or a message box waits for its answer. */
    static synchronized long[] runPending(Run r) {
        r.changes.clear();
        lastErrorId = 0;
        lastErrorString = "";
        while (r.message == null && !r.pending.isEmpty()) {
            Action a = r.pending.poll();
            if (a.what.equals("set")) {
                Control target = find(r.design, a.args.get(0));
                String text = a.args.size() > 1 ? a.args.get(1) : "";
                for (Page p : r.design.pages)
                    for (Control c : p.controls)
                        text = text.replace("{" + c.name + "}", r.values.containsKey(c.id) ? r.values.get(c.id) : "");
                r.values.put(target.id, text);
                if (target.page == r.page)
                    r.changes.add(target.id);
            } else if (a.what.equals("message")) {
                r.message = a.args.isEmpty() ? "" : a.args.get(0);
                r.messageTitle = a.keys.containsKey("title") ? a.keys.get("title") : r.design.name;
            } else if (a.what.equals("page")) {
                showPage(r, findPage(r.design, a.args.get(0)), false);
            } else if (a.what.equals("open")) {
                showPage(r, findPage(r.design, a.args.get(0)), true);
            } else if (a.what.equals("close")) {
                if (r.mainPage != null)
                    showPage(r, r.mainPage, false);
            } else if (a.what.equals("timer")) {
                r.timerMs = Integer.parseInt(a.args.get(0));
                r.timerTarget = a.args.get(1);
            } else if (a.what.equals("submit")) {
                if (!submit(r))
                    r.pending.clear();
            } else if (a.what.equals("device")) {
                // a request for the device: {-1, kind, arguments}; its texts are what the GetLast* natives give
                request.keySet().removeAll(lastAsked);
                request.putAll(a.keys);
                lastAsked = a.keys.keySet();
                long[] asked = new long[a.args.size() + 1];
                asked[0] = -1;
                asked[1] = DEVICE_REQUESTS.indexOf(a.args.get(0)) + 1;
                for (int i = 1; i < a.args.size(); i++)
                    asked[i + 1] = a.args.get(i).matches("-?\\d+") ? Long.parseLong(a.args.get(i)) : find(r.design, a.args.get(i)).id;
                return asked;
            } else if (a.what.matches("http|websocket") && android.os.Looper.getMainLooper().isCurrentThread()) {
                r.pending.push(a);   // a server round trip runs from the action's task (the next HandleActions)
                break;
            } else if (a.what.equals("http")) {
                responseBody.reset();
                Object[] answer = (Object[]) callApp("MakeHttpRequest", HTTP_REQUEST, r.key, url(r, a.args.get(1)), a.args.get(0), null, 45000, null);
                Control target = find(r.design, a.args.get(2));
                r.values.put(target.id, ((String) answer[0]).isEmpty() ? new String(responseBody.toByteArray(), StandardCharsets.UTF_8) : (String) answer[0]);
                if (target.page == r.page)
                    r.changes.add(target.id);
            } else if (a.what.equals("websocket") && a.args.get(0).equals("send")) {
                callApp("SendAsyncProgressUpdate", new Class<?>[] {String.class}, a.args.get(1));
            } else if (a.what.equals("websocket")) {
                boolean open = a.args.get(0).equals("open");
                r.socketTarget = open ? a.args.get(2) : null;
                callApp("EnsureWebSocket", new Class<?>[] {boolean.class, String.class}, open, open ? url(r, a.args.get(1)).replaceFirst("^http", "ws") : null);
            }
        }
        return ids(r.changes);
    }

    @Implementation
    protected long[] GetInstanceDataChanges(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? null : ids(r.changes);
    }

    @Implementation
    protected int ClearInstanceDataChanges(long workflowKey, boolean bKeepOrientationChange) {
        Run r = run(workflowKey);
        if (r != null)
            r.changes.clear();
        return 0;
    }

    @Implementation
    protected String GetLastMessageBoxMessage(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? null : r.message;
    }

    @Implementation
    protected String GetLastMessageBoxMessageTitle(long workflowKey) {
        Run r = run(workflowKey);
        return r == null ? null : r.messageTitle;
    }

    @Implementation
    protected int GetLastMessageBoxButtonCount(long workflowKey) {
        Run r = run(workflowKey);
        return r == null || r.message == null ? 0 : 1;
    }

    @Implementation
    protected String GetLastMessageBoxButtonText(long workflowKey, int iIndex) {
        return GetLastMessageBoxButtonCount(workflowKey) > iIndex ? "OK" : null;
    }

    @Implementation
    protected boolean SetMessageBoxResult(long workflowKey, int whichMessageboxButton) {
        Run r = run(workflowKey);
        if (r == null || r.message == null)
            return false;
        r.message = null;
        r.messageTitle = null;
        return true;
    }

    // ---------------------------------------------------------------- instance infos the Java side keeps here

    /** Keeps the id toBeRefreshed under the key oldFocus (0 removes it); LoadInstanceDataInfo reads it back. */
    @Implementation
    protected boolean SaveInstanceDataInfo(long workflowKey, long toBeRefreshed, long oldFocus) {
        Run r = run(workflowKey);
        if (r == null)
            return false;
        if (toBeRefreshed == 0)
            r.infos.remove(oldFocus);
        else
            r.infos.put(oldFocus, toBeRefreshed);
        return true;
    }

    @Implementation
    protected long LoadInstanceDataInfo(long workflowKey, long pinstRoot) {
        Run r = run(workflowKey);
        Long id = r == null ? null : r.infos.get(pinstRoot);
        return id == null ? 0 : id;
    }

    @Implementation
    protected boolean SaveFocusedInstanceDataInfo(long workflowKey, long pinst) {
        return SaveInstanceDataInfo(workflowKey, pinst, -1);
    }

    @Implementation
    protected long LoadFocusedInstanceDataInfo(long workflowKey) {
        return LoadInstanceDataInfo(workflowKey, -1);
    }

    // ---------------------------------------------------------------- submit, server, errors

    @Implementation
    protected boolean IsShowSubmitButton(long workflowKey) {
        Run r = run(workflowKey);
        return r != null && r.page != null && r.page.keys.containsKey("submit");
    }

    @Implementation
    protected boolean IsSubmitButtonEnabled(long workflowKey) {
        return IsShowSubmitButton(workflowKey);
    }

    @Implementation
    protected long[] OnSubmitButtonPressed(long workflowKey) {
        Run r = run(workflowKey);
        if (r == null)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            r.pending.clear();
            Action a = new Action();
            a.what = "submit";
            r.pending.add(a);
        }
        return runPending(r);
    }

    @Implementation
    protected int GetNextPageCountViaSubmit(long workflowKey) {
        long[] changes = OnSubmitButtonPressed(workflowKey);
        return changes == null || lastErrorId != 0 ? 0 : 1;
    }

    /** The header of Basic authorization with a user name and password; none without a user name. */
    static String[] authorization(String user, String password) {
        return user == null || user.isEmpty() ? null : new String[] {"Authorization", "Basic "
                + Base64.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)};
    }

    /**
     * Posts the values of the current page as JSON through the app's own HttpRequestSender to the
     * server named at Initialize, authorized with the user name and password that the app handed
     * it last (Initialize, SetWorkflowCredentials); a failure leaves the sender's error text as the
     * last error.
     */
    static boolean submit(Run r) {
        StringBuilder sb = new StringBuilder(), sbErr = new StringBuilder();
        int[] result = new int[1];
        try {
            JSONObject values = new JSONObject();
            for (Control c : r.page.controls)
                if (r.values.containsKey(c.id))
                    values.put(c.name, r.values.get(c.id));
            JSONObject body = new JSONObject().put("design", r.design.name).put("page", r.page.name).put("values", values);
            Class<?> sender = Class.forName("com.jalnolix.mobiletogether.common.HttpRequestSender", true, MobileTogetherCoreAPI.class.getClassLoader());
            Constructor<?> make = sender.getDeclaredConstructor();
            make.setAccessible(true);
            Method send = sender.getDeclaredMethod("sendWithRetries", String.class, String.class, String.class, String[].class, int.class, byte[].class, StringBuilder.class, StringBuilder.class, int[].class);
            send.setAccessible(true);
            String[] user = credentials.get(r.key);
            send.invoke(make.newInstance(), "POST", null, r.serverUrl + "/enginestub/submit", authorization(user[0], user[1]), 45, body.toString().getBytes(StandardCharsets.UTF_8), sb, sbErr, result);
        } catch (Exception e) {
            sbErr.append(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        if (sbErr.length() > 0 || result[0] < 200 || result[0] >= 300) {
            // log in (again after a login: wrong user name or password), change the password, a
            // certificate not trusted (the sender's 60), another error
            lastErrorId = result[0] == 401 ? (authenticated == r ? 3 : 2) : result[0] == 403 ? 5 : result[0] == 60 ? 4 : 12;
            lastErrorString = sbErr.length() > 0 ? sbErr.toString() : "HTTP " + result[0];
            return false;
        }
        if (r.page.keys.containsKey("submit"))
            showPage(r, findPage(r.design, r.page.keys.get("submit")), false);
        return true;
    }

    @Implementation
    protected boolean ReturnLicense(String sServerAddress, String sPort, boolean bUseSsl, String sLoginName, String sPassword, boolean bSavePassword, String sMobileID, String sAndroidId, String sDevice, String sClientVersion,
                                    String sLanguage, int ClientWidth, int ClientHeight, int nXDpi, int nYDpi, int PhysicalScreenPortraitWidth, int PhysicalScreenPortraitHeight, int PhysicalScreenLandscapeWidth,
                                    int PhysicalScreenLandscapeHeight, int ScreenPortraitWidth, int ScreenPortraitHeight, int ScreenLandscapeWidth, int ScreenLandscapeHeight, float fXDpi, float fYDpi, boolean bHasTouchScreen,
                                    boolean[] aDeviceCapabilities, int[] RGBValuesOfControls, float fDefaultTextSize, float fMinTextSize) {
        lastErrorId = 12;
        lastErrorString = "The licence server refused to take the licence back.";
        return false;
    }

    @Implementation
    protected int GetLastErrorId(long workflowKey) {
        return lastErrorId;
    }

    @Implementation
    protected String GetLastErrorString(long workflowKey) {
        return lastErrorString;
    }

    // ---------------------------------------------------------------- device features

    /** What the Java side reported to the engine for a device feature, in order (a test reads it). */
    public static final List<String> reported = new ArrayList<>();
    /** The engine's side of a device request, as a test sets it up: the answers of the Get natives by name. */
    public static final Map<String, Object> request = new HashMap<>();

    static synchronized boolean report(String what) {
        reported.add(what);
        return true;
    }

    @Implementation protected String GetReadContactID(long k) { return (String) request.get("ReadContactID"); }
    @Implementation protected boolean AddContact(long k, String s) { return report("contact " + s); }
    @Implementation protected boolean AddContactChapter(long k, int n) { return report("chapter " + n); }
    @Implementation protected boolean SetContactChapterStringField(long k, int n, String v) { return report(n + "=" + v); }
    @Implementation protected boolean SetContactChapterLabelField(long k, int n, int v) { return report(n + "=" + v); }
    @Implementation protected boolean SetContactsComplete(long k) { return report("contacts complete"); }
    @Implementation protected int GetCalendarIntField(long k, int i) {
        Object fields = request.get("CalendarFields");
        return fields instanceof String ? Integer.parseInt(((String) fields).split("\\|")[i]) : ((int[]) fields)[i];
    }
    @Implementation protected String GetCalendarStringField(long k, int n) { return (String) request.get("Calendar" + n); }
    @Implementation protected boolean AddCalendar(long k, String s) { return report("calendar " + s); }
    @Implementation protected boolean AddEvent(long k, String s) { return report("event " + s); }
    @Implementation protected boolean AddEventAttendee(long k) { return report("attendee"); }
    @Implementation protected boolean AddEventReminder(long k) { return report("reminder"); }
    @Implementation protected boolean AddCalendarStringField(long k, int n, String v) { return report(n + "=" + v); }
    @Implementation protected boolean SetCalendarReadWriteComplete(long k, boolean b) { return report("calendar complete " + b); }
    @Implementation protected boolean SetNFCMessageStringField(long k, int n, String v) { return report("nfc " + n + "=" + v); }
    @Implementation protected boolean SetNFCRecordStringField(long k, int m, int r, int n, String v) { return report("nfc record " + m + "." + r + " " + n + "=" + v); }
    @Implementation protected long[] SetNFCMessageComplete(long k) { report("nfc complete"); return null; }
    /** The message to push: NFCRecords=n, and each record's fields as NFC<record>.<child or -1>.<tnf|type|field>=value. */
    @Implementation protected int GetNFCMessageRecordCount(long k) { return request.containsKey("NFCRecords") ? Integer.parseInt(asked("NFCRecords")) : 0; }
    @Implementation protected int GetNFCMessageTypeNameFormat(long k, int m, int r) { return Integer.parseInt(asked("NFC" + m + "." + r + ".tnf")); }
    @Implementation protected int GetNFCMessageRecordTypeDefinition(long k, int m, int r) { return Integer.parseInt(asked("NFC" + m + "." + r + ".type")); }
    @Implementation protected String GetNFCMessageRecordStringField(long k, int m, int r, int n) { return asked("NFC" + m + "." + r + "." + n); }
    @Implementation protected long[] OnNfcPushMessageCompleted(long k) { report("nfc push completed"); return null; }
    /** A test's own request, or a design with a "device speech" action. */
    @Implementation protected boolean IsNeedsTextToSpeech(long k) {
        if (request.containsKey("TextToSpeechText"))
            return true;
        for (Control c : run(k) == null ? new ArrayList<Control>() : run(k).design.byId.values())
            for (Action a : c.actions)
                if (a.what.equals("device") && a.args.get(0).equals("speech"))
                    return true;
        return false;
    }
    @Implementation protected String GetTextToSpeechText(long k) { return (String) request.get("TextToSpeechText"); }
    @Implementation protected String GetTextToSpeechLanguage(long k) { return (String) request.get("TextToSpeechLanguage"); }
    @Implementation protected long[] OnTextToSpeechStarted(long k) { report("speech started"); return null; }
    @Implementation protected long[] OnTextToSpeechCompleted(long k) { report("speech completed"); return null; }
    @Implementation protected long[] OnTextToSpeechError(long k, String e) { report("speech error " + e); return null; }
    @Implementation protected String GetLastAudioUrl(long k) { return (String) request.get("AudioUrl"); }
    @Implementation protected long[] OnAudioStarted(long k, int t) { report("audio started " + t); return null; }
    @Implementation protected long[] OnAudioCompleted(long k, int t) { report("audio completed " + t); return null; }
    @Implementation protected long[] OnAudioError(long k, int t, String e) { report("audio error " + t); return null; }
    @Implementation protected String GetLastVideoUrl(long k) { return (String) request.get("VideoUrl"); }
    @Implementation protected long[] OnVideoCompleted(long k, long id) { report("video completed " + id); return null; }
    @Implementation protected long[] OnVideoError(long k, long id, String e) { report("video error " + id); return null; }
    @Implementation protected String GetLastAudioRecordingUrl(long k) { return (String) request.get("AudioRecordingUrl"); }
    @Implementation protected long[] OnAudioRecordingFinished(long k) { report("recording finished"); return null; }
    @Implementation protected long[] OnAudioRecordingError(long k, String e) { report("recording error " + e); return null; }
    @Implementation protected boolean SetClientLocation(long k, int[] keys, Object[] vals, int[] addrKeys, Object[] addrVals) {
        return report("location " + Arrays.toString(keys) + " " + Arrays.toString(vals));
    }

    // The requests of a design's "device" action, numbered from 1 as the working screen's REQUEST_* kinds.
    static final List<String> DEVICE_REQUESTS = Arrays.asList("browser", "call", "sms", "email", "share", "copy", "paste",
            "image", "file", "audio", "record", "video", "speech", "location", "contacts", "calendar", "nfcpush",
            "camera", "gallery", "videorecord", "barcode");

    /** The texts of the last "device" action: a new one replaces them. */
    static java.util.Set<String> lastAsked = new java.util.HashSet<>();

    static String asked(String key) { return (String) request.get(key); }
    static String[] askedList(String key) { return request.containsKey(key) ? asked(key).split("\\|") : null; }

    @Implementation protected String GetLastOpenInBrowserURL(long k) { return asked("OpenInBrowserURL"); }
    @Implementation protected String GetLastTelephoneNumber(long k) { return asked("TelephoneNumber"); }
    @Implementation protected String GetLastSMSNumbers(long k) { return asked("SMSNumbers"); }
    @Implementation protected String GetLastSMSText(long k) { return asked("SMSText"); }
    @Implementation protected String[] GetLastSendEmailTo(long k) { return askedList("EmailTo"); }
    @Implementation protected String[] GetLastSendEmailCc(long k) { return askedList("EmailCc"); }
    @Implementation protected String[] GetLastSendEmailBcc(long k) { return askedList("EmailBcc"); }
    @Implementation protected String GetLastEmailSubject(long k) { return asked("EmailSubject"); }
    @Implementation protected String GetLastEmailBody(long k) { return asked("EmailBody"); }
    @Implementation protected boolean IsLastEmailAsHtml(long k) { return "true".equals(asked("EmailAsHtml")); }
    @Implementation protected String GetLastShareText(long k) { return asked("ShareText"); }
    @Implementation protected String GetLastShareTitle(long k) { return asked("ShareTitle"); }
    @Implementation protected boolean IsLastShareAsHtml(long k) { return "true".equals(asked("ShareAsHtml")); }
    @Implementation protected String GetLastClipboardText(long k) { return asked("ClipboardText"); }
    @Implementation protected boolean SetPasteFromClipboardText(long k, String text) { return report("paste " + text); }
    @Implementation protected String[] GetLastFileFilter(long k) { return askedList("FileFilter"); }
    @Implementation protected String GetLastDefaultFileName(long k) { return asked("DefaultFileName"); }
    @Implementation protected byte[] GetLastContentToSave(long k) { return request.containsKey("ContentToSave") ? asked("ContentToSave").getBytes(StandardCharsets.UTF_8) : null; }
    @Implementation protected boolean SetChosenFileContent(long k, byte[] data, String name, int result) {
        return report("file " + name + " " + result + (data == null ? "" : " " + new String(data, StandardCharsets.UTF_8)));
    }

    @Implementation protected long[] GetLastBarcodeToScanFilter(long k) {
        return request.containsKey("BarcodeToScanFilter") ? Arrays.stream(askedList("BarcodeToScanFilter")).mapToLong(Long::parseLong).toArray() : null;
    }

    /** A result (null when canceled or refused) becomes the value of the control that Result= names. */
    static synchronized boolean result(long k, String reported, String value) {
        report(reported);
        if (value != null && request.containsKey("Result") && run(k) != null) {
            Action set = new Action();
            set.what = "set";
            set.args = Arrays.asList(asked("Result"), value);
            run(k).pending.addFirst(set);
        }
        return true;
    }

    @Implementation protected boolean SetChosenImage(long k, byte[] data, boolean canceled) {
        return result(k, "image " + (canceled ? "canceled" : data == null ? null : data.length + " bytes"), data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP));
    }
    @Implementation protected boolean SetChosenFilePath(long k, String path, boolean canceled) { return result(k, "path " + (canceled ? "canceled" : path), canceled ? null : path); }
    @Implementation protected boolean SetRecordedVideo(long k, String path, boolean canceled) { return result(k, "video " + (canceled ? "canceled" : path), canceled ? null : path); }
    @Implementation protected boolean SetScannedBarcode(long k, String format, int type, String text, boolean canceled) {
        return result(k, "barcode " + (canceled ? "canceled" : format + " " + type + " " + text), canceled ? null : text);
    }

    /** ImageToViewFullScreen names an image control: its picture. */
    @Implementation
    protected byte[] GetImageToViewFullScreen(long k) {
        return request.containsKey("ImageToViewFullScreen") ? Base64.decode(find(run(k).design, asked("ImageToViewFullScreen")).keys.get("data"), Base64.DEFAULT) : null;
    }

    /** Attachments="name:text|..." are written into tempDir; their paths come back. */
    @Implementation
    protected String[] SaveLastAttachmentsGetUris(long k, String tempDir) {
        String[] files = askedList("Attachments");
        try {
            for (int i = 0; files != null && i < files.length; i++) {
                File f = new File(tempDir, files[i].split(":")[0]);
                Files.write(f.toPath(), files[i].substring(files[i].indexOf(':') + 1).getBytes(StandardCharsets.UTF_8));
                files[i] = f.getPath();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    // ---------------------------------------------------------------- menu entries and credentials

    /** Per running solution: the design path and the server name that Initialize got. */
    static final Map<Long, String[]> initializedWith = new ConcurrentHashMap<>();
    /** Per running solution: the user name and password that Initialize or SetWorkflowCredentials got last. */
    static final Map<Long, String[]> credentials = new ConcurrentHashMap<>();

    @Implementation
    protected String GetLastInitializedFilePath(long workflowKey) {
        String[] s = initializedWith.get(workflowKey);
        return s == null ? null : s[0];
    }

    @Implementation
    protected String GetLastInitializedServerName(long workflowKey) {
        String[] s = initializedWith.get(workflowKey);
        return s == null ? null : s[1];
    }

    /** A page with refresh=true shows the Refresh entry. */
    @Implementation
    protected boolean IsShowPageRefreshButton(long workflowKey) {
        Run r = run(workflowKey);
        return r != null && r.page != null && "true".equals(r.page.keys.get("refresh"));
    }

    /** Refresh loads the page's values anew from the design (value=, a label's text=). */
    @Implementation
    protected long[] OnPageRefreshButtonPressed(long workflowKey) {
        Run r = run(workflowKey);
        if (r == null || r.page == null)
            return null;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            r.changes.clear();
            for (Control c : r.page.controls) {
                if (c.keys.containsKey("value") || c.kind == 9)
                    r.values.put(c.id, c.keys.containsKey("value") ? c.keys.get("value") : c.keys.get("text"));
                else
                    r.values.remove(c.id);
                r.changes.add(c.id);
            }
        }
        return ids(r.changes);
    }

    @Implementation
    protected void SetWorkflowCredentials(long workflowKey, String sUserName, String sPassword) {
        credentials.put(workflowKey, new String[] {sUserName, sPassword});
    }

    /** Not silent (0 and 1 are): a failed server round trip shows its error. */
    @Implementation
    protected int GetAsyncTaskMode(long workflowKey) {
        return 2;
    }

    /**
     * Posts the new password (the app hands the current one first) as JSON {"password": new} to
     * <server>/enginestub/password through the app's MakeHttpRequest, authorized with the login
     * name and the current password; a refusal leaves the error text as the last error.
     */
    @Implementation
    protected boolean ChangePassword(String sServerAddress, String sPort, boolean bUseSsl, String sLoginName, String sCurrent, String sNew) {
        String url = (bUseSsl ? "https://" : "http://") + sServerAddress + (sPort == null || sPort.isEmpty() ? "" : ":" + sPort) + "/enginestub/password";
        Object[] answer = (Object[]) callApp("MakeHttpRequest", HTTP_REQUEST, 0L, url, "POST",
                new JSONObject(Map.of("password", sNew)).toString().getBytes(StandardCharsets.UTF_8), 45000, authorization(sLoginName, sCurrent));
        lastErrorString = (String) answer[0];
        lastErrorId = lastErrorString.isEmpty() ? 0 : 12;
        return lastErrorId == 0;
    }

    /** The running solution for which the user has entered a user name and password. */
    static Run authenticated;

    @Implementation
    protected boolean SetAuthenticated(long workflowKey, boolean success) {
        authenticated = success ? run(workflowKey) : null;
        return true;
    }

    // ---------------------------------------------------------------- server replies, web socket, push, purchases

    /** The parameters of MobileTogetherActivity.MakeHttpRequest. */
    static final Class<?>[] HTTP_REQUEST = {long.class, String.class, String.class, byte[].class, int.class, String[].class};

    /** Calls a static method of MobileTogetherActivity, as the engine calls into the app. */
    static Object callApp(String name, Class<?>[] types, Object... args) {
        try {
            Method m = MobileTogetherActivity.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of the last answer of MakeHttpRequest, as the app hands it over in chunks. */
    static final java.io.ByteArrayOutputStream responseBody = new java.io.ByteArrayOutputStream();

    /** A URL of an action: a path (starting with /) is on the server named at Initialize. */
    static String url(Run r, String s) {
        return s.startsWith("/") ? r.serverUrl + s : s;
    }

    @Implementation protected static boolean TransferUtf8ResponseChunk(byte[] chunk, int n) { responseBody.write(chunk, 0, n); return report("response " + new String(chunk, 0, n, StandardCharsets.UTF_8)); }

    /** A message on the web socket becomes the value of the control that its action named, and the app shows the change. */
    @Implementation
    protected void ProgressWebSocketReceivedMessage(long k, String msg) {
        Run r = run(k);
        if (r == null || r.socketTarget == null)
            return;
        long id;
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            id = find(r.design, r.socketTarget).id;
            r.values.put(id, msg);
        }
        callApp("HandleProgressInstanceDataChanges", new Class<?>[] {long[].class}, new long[] {id});
    }

    @Implementation protected boolean SetPushNotificationToken(String token) { return report("push token " + token); }
    @Implementation protected boolean SendPushNotificationTokenToServer(long k) { report("push token sent"); return false; }
    @Implementation protected boolean AddPushNotification(long k, String key, String value) { return report("push " + key + "=" + value); }
    @Implementation protected long[] OnPushNotification(long k) { report("push received"); return null; }
    @Implementation protected long[] OnPurchaseUpdated(long k, int code, String msg, String[] purchases) { report("purchase " + code + " " + msg + " " + Arrays.toString(purchases)); return null; }
    @Implementation protected void SetQueryPurchasesResponse(long k, int code, String msg, String[] ids) { report("purchases " + code + " " + msg + " " + Arrays.toString(ids)); }

    // ---------------------------------------------------------------- playback of the recorded test run

    static final List<String> STEP_KINDS = Arrays.asList("", "press", "text");   // 9: answer

    static Action step(long k, int i) {
        Run r = run(k);
        return r == null || !r.playing || i < 0 || i >= r.design.steps.size() ? null : r.design.steps.get(i);
    }

    @Implementation protected boolean IsPlaybackDataAvailable(long k) { return run(k) != null && run(k).playing; }
    @Implementation protected int GetPlaybackStepCount(long k) { return run(k) == null ? 0 : run(k).design.steps.size(); }
    @Implementation protected boolean IsPlaybackStepAvailable(long k, int i) { return step(k, i) != null; }
    @Implementation protected int GetPlaybackStepType(long k, int i) { return step(k, i).what.equals("answer") ? 9 : STEP_KINDS.indexOf(step(k, i).what); }
    @Implementation protected long GetPlaybackStepInstanceData(long k, int i) { return step(k, i).what.equals("answer") ? 0 : find(run(k).design, step(k, i).args.get(0)).id; }
    @Implementation protected String GetPlaybackStepText(long k, int i) { return step(k, i).args.get(1); }
    @Implementation protected long GetPlaybackStepLong(long k, int i) { return Long.parseLong(step(k, i).args.get(0)); }
    @Implementation protected long GetPlaybackDelayBeforeStep(long k, int i) { return Long.parseLong(step(k, i).keys.getOrDefault("delay", "0")); }
    @Implementation protected void ReportPlaybackExecuting(long k, int i) { report("playback step " + i); }
    @Implementation protected boolean RecordPlaybackError(long k, int i, int errorId) { return report("playback error " + errorId + " at step " + i); }
    @Implementation protected void StopPlayback(long k, boolean bIsSuccess, boolean bSendResults) { report("playback stopped" + (bIsSuccess ? " as a success" : "")); }
    @Implementation protected boolean SendPlaybackResultsToServer(long k) { return report("playback results"); }
    @Implementation protected void AbortPlayback(long k) { if (run(k) != null) run(k).playing = false; }
    /** A mode of the run that the design line names as key=true, or a test in request. */
    static boolean playbackMode(long k, String key) { return step(k, 0) != null && "true".equals(String.valueOf(request.getOrDefault(key, run(k).design.keys.get(key)))); }
    @Implementation protected boolean IsPlaybackFinalVerificationRequired(long k) { return playbackMode(k, "PlaybackFinalVerificationRequired"); }
    @Implementation protected boolean IsPlaybackModeStepping(long k) { return playbackMode(k, "PlaybackModeStepping"); }
    @Implementation protected void ClearPlaybackTestRuns() { for (Run r : runs.values()) r.playing = false; }
}
