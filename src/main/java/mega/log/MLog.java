/*
 * Static logging facade over android.util.Log whose public v/d/i/w/e/wtf overloads all funnel into
 * the private print. print first applies the global level, then the per-tag level from
 * setTagDetailLevel. When tracking is on, it locates the calling frame, skipping classes
 * registered with addToBlacklist, and prefixes the message with that frame's file, line and
 * method. If no tag was given, the tag comes from the caller's class name. The text then goes to
 * LogImpl, while the simple* methods skip all of this.
 */
package mega.log;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MLog {

    private static final String SUFFIX = ".java";
    /**
     * The frame at this depth is taken as the caller of the public logging method, so adding or
     * removing a method between those overloads and getCurrentStackTrace shifts which frame is
     * reported.
     */
    private static final int STACK_TRACE_INDEX = 5;
    protected static final int LINE_LEN_LIMIT = 3000;
    /**
     * Long messages are split only when the build type is not "user"; on user builds they reach
     * Log whole.
     */
    protected static final boolean ENABLE_FULL_LOG = !"user".equals(Build.TYPE);
    /**
     * Stays null until init. A null tag makes print derive one from the caller's class, or use
     * "MLog" when tracking is off.
     */
    private static String sDefaultTag = null;
    // 默认开启堆栈追踪，注意，仅在调试的时候才需要开启，正式生产版本要把这个变量置为false，或者使用init接口
    private static boolean sEnableTrackTrace = true;
    /**
     * Global minimum level, checked before any per-tag level, so a tag entry can only filter
     * further, never let through a level below this.
     */
    private static int sLogLevel = Log.VERBOSE;
    // 记录堆栈时,过滤掉的日志打印类
    private static final Set<String> LOG_CLASS_BLACKLIST = ConcurrentHashMap.newKeySet();
    // 不同tag下可以打印的日志级别 key是tag名字，value是Log.XXX
    private static final Map<String, Integer> TAG_DETAIL_LEVEL_MAP = new ConcurrentHashMap<>();
    /**
     * Chosen above Log.ERROR (6) and Log.ASSERT (7), so wtf records pass any standard global
     * threshold.
     */
    protected static final int LOG_WTF = 10;

    /**
     * Replaces all three settings at once. Passing enableTrack false also removes the location
     * prefix from every message.
     */
    public static void init(int logLevel, boolean enableTrack, @NonNull String defaultTag) {
        sLogLevel = logLevel;
        sEnableTrackTrace = enableTrack;
        sDefaultTag = defaultTag;
    }

    /**
     * Stored by full binary name, so each inner or wrapper class that calls MLog must be
     * registered itself for its frames to be skipped.
     */
    public static synchronized void addToBlacklist(@NonNull Class<?> clz) {
        LOG_CLASS_BLACKLIST.add(clz.getName());
    }

    /**
     * A later call for the same tag replaces the earlier level. For example, with the global level
     * VERBOSE and "Net" set to WARN, d("Net", ...) is dropped while w("Net", ...) prints.
     */
    public static synchronized void setTagDetailLevel(@NonNull String tag, int logLevel) {
        TAG_DETAIL_LEVEL_MAP.put(tag, logLevel);
    }

    /**
     * The one-argument overloads pass sDefaultTag, so before init they rely on print deriving the
     * tag.
     */
    public static void v(@Nullable String msg) {
        print(Log.VERBOSE, sDefaultTag, msg, null);
    }

    public static void v(@NonNull String tag,@Nullable String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void v(@NonNull String tag,@Nullable String msg,@Nullable Throwable tr) {
        print(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(@Nullable String msg) {
        print(Log.DEBUG, sDefaultTag, msg, null);
    }

    public static void d(@NonNull String tag,@Nullable String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(@NonNull String tag,@Nullable String msg,@Nullable Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void i(@Nullable String msg) {
        print(Log.INFO, sDefaultTag, msg, null);
    }

    public static void i(@NonNull String tag,@Nullable String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void i(@NonNull String tag,@Nullable String msg,@Nullable Throwable tr) {
        print(Log.INFO, tag, msg, tr);
    }

    public static void w(@Nullable String msg) {
        print(Log.WARN, sDefaultTag, msg, null);
    }

    public static void w(@NonNull String tag,@Nullable String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void w(@NonNull String tag,@Nullable String msg,@Nullable Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void e(@Nullable String msg) {
        print(Log.ERROR, sDefaultTag, msg, null);
    }

    public static void e(@NonNull String tag,@Nullable String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(@NonNull String tag,@Nullable String msg, @Nullable Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void wtf(@Nullable String msg) {
        print(LOG_WTF, sDefaultTag, msg, null);
    }

    public static void wtf(@NonNull String tag,@Nullable Throwable tr) {
        // The throwable's own message becomes the text; a null throwable yields null content.
        print(LOG_WTF, tag, tr == null ? null : tr.getMessage(), tr);
    }

    public static void wtf(@NonNull String tag,@Nullable String msg) {
        print(LOG_WTF, tag, msg, null);
    }

    public static void wtf(@NonNull String tag,@Nullable String msg,@Nullable Throwable tr) {
        print(LOG_WTF, tag, msg, tr);
    }

    /**
     * 不经过tag的log级别筛选直接打印
     */
    public static void simpleV(@NonNull String tag,@Nullable String msg) {
        Log.v(tag, msg, null);
    }

    /**
     * Like simpleV, these also skip sLogLevel, caller lookup and splitting, and pass msg to Log
     * unchanged.
     */
    public static void simpleD(@NonNull String tag,@Nullable String msg) {
        Log.d(tag, msg, null);
    }

    public static void simpleI(@NonNull String tag,@Nullable String msg) {
        Log.i(tag, msg, null);
    }

    public static void simpleW(@NonNull String tag,@Nullable String msg) {
        Log.w(tag, msg, null);
    }

    public static void simpleE(@NonNull String tag,@Nullable String msg) {
        Log.e(tag, msg, null);
    }

    private static void print(int level, @NonNull String tag, @Nullable String content,@Nullable Throwable tr) {
        // For example, with sLogLevel INFO (4), a DEBUG (3) call returns here.
        if (sLogLevel > level) {
            return;
        }

        // Without tracking, a missing tag falls back to "MLog" and the text is printed with no
        // location prefix.
        if (!sEnableTrackTrace) {
            tag = tag == null ? "MLog" : tag;
            if (isLoggable(tag, level)) {
                LogImpl.print(level, tag, content, tr);
            }
            return;
        }

        // An explicit tag is filtered before the stack walk, so dropped messages skip the cost of
        // getStackTrace.
        if (tag != null && !isLoggable(tag, level)) {
            return;
        }

        StackTraceElement currentStackTrace = getCurrentStackTrace();
        // The filter runs again on the derived name, so setTagDetailLevel("Foo", ...) also governs
        // default-tag calls made from class Foo.
        if (tag == null) {
            // 使用默认tag，要根据类名确定日志打印级别是否符合要求
            if (currentStackTrace != null) {
                tag = generateSimpleName(currentStackTrace.getClassName());
            } else {
                tag = "MLog";
            }

            if (!isLoggable(tag, level)) {
                return;
            }
        }

        LogImpl.print(level, tag, genLogMsg(content, currentStackTrace), tr);
    }

    // tag可以是默认tag，也可以是用户自定义tag
    private static boolean isLoggable(@NonNull String tag, int level) {
        Integer logLevel = TAG_DETAIL_LEVEL_MAP.get(tag);
        // A tag with no entry is always loggable; otherwise the call's level must be at least the
        // stored level.
        return null == logLevel || logLevel <= level;
    }

    /**
     * Get the current stack trace.
     */
    private static StackTraceElement getCurrentStackTrace() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements != null && STACK_TRACE_INDEX < traceElements.length) {
            StackTraceElement trace = traceElements[STACK_TRACE_INDEX];
            int level = STACK_TRACE_INDEX + 1;
            // Blacklisted frames are skipped. If every frame from the start index is blacklisted,
            // the last element of the array is returned.
            while (LOG_CLASS_BLACKLIST.contains(trace.getClassName()) && level < traceElements.length) {
                trace = traceElements[level];
                level++;
            }
            return trace;
        } else {
            Log.e(sDefaultTag, "genLogMsg error, please check STACK_TRACE_INDEX");
        }

        return null;
    }

    private static String genLogMsg(@Nullable String msg, StackTraceElement trace) {
        StringBuilder content = new StringBuilder();
        appendStackTrace(content, trace);
        // A null msg is appended as the text "null", so with tracking on the LogImpl placeholder
        // never applies.
        content.append(msg);
        return content.toString();
    }

    /**
     * Produces text such as "[ (Foo.java:42)#bar ]". A negative line number gives "[
     * (Foo.java)#bar ]".
     */
    private static void appendStackTrace(StringBuilder content, StackTraceElement trace) {
        content.append("[ (");
        String fileName = trace.getFileName();
        // Without a file name, one is rebuilt from the class name the same way generateSimpleName
        // works, plus ".java".
        if (fileName == null) {
            String clzName = trace.getClassName();
            int startOffset = clzName.lastIndexOf(".") + 1;
            int endOffset = clzName.lastIndexOf("$");
            if (endOffset > 0) {
                content.append(clzName, startOffset, endOffset);
            } else {
                content.append(clzName.substring(startOffset));
            }
            content.append(SUFFIX);
        } else {
            content.append(fileName);
        }
        int lineNumber = trace.getLineNumber();
        String methodName = trace.getMethodName();
        if ( lineNumber >= 0) {
            content.append(":").append(lineNumber).append(")");
        } else {
            content.append(")");
        }

        content.append("#").append(methodName).append(" ]");
    }

    /**
     * Keeps the text after the last dot and drops only the part after the last '$'. For example,
     * "com.example.Foo$Bar$1" gives "Foo$Bar", and "com.example.Foo" gives "Foo".
     */
    private static String generateSimpleName(String clzName) {
        int startOffset = clzName.lastIndexOf(".") + 1;
        int endOffset = clzName.lastIndexOf("$");
        if (endOffset > 0) {
            return clzName.substring(startOffset, endOffset);
        }

        return clzName.substring(startOffset);
    }

}
