/*
 * Writes one log record to android.util.Log, splitting long text first. print cuts the message
 * into chunks of MLog.LINE_LEN_LIMIT characters when MLog.ENABLE_FULL_LOG is set. It hands each
 * chunk to a printShort overload, which picks the Log method for the level, and only the last
 * chunk carries the throwable.
 */
package mega.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class LogImpl {

    static void print(int level, @NonNull String tag, @Nullable String content, @Nullable Throwable tr) {
        // A null message becomes a fixed placeholder, so the Log calls never get null text.
        if (content == null) {
            content = "log null msg";
        }
        String msg;
        if (MLog.ENABLE_FULL_LOG && content.length() > MLog.LINE_LEN_LIMIT) {
            int len = content.length();
            int start = 0;
            int end;
            // Every full chunk is printed here and the remainder becomes msg, which is never empty
            // because content exceeds the limit. For 7000 characters, [0,3000) and [3000,6000)
            // print here and [6000,7000) prints below with the throwable; for exactly 6000, only
            // [0,3000) prints here.
            while ((end = start + MLog.LINE_LEN_LIMIT) < len) {
                String subStr = content.substring(start, end);
                printShort(level, tag, subStr);
                start = end;
            }
            msg = content.substring(start);
        } else {
            msg = content;
        }

        if (tr == null) {
            printShort(level, tag, msg);
        } else {
            printShort(level, tag, msg, tr);
        }
    }

    static void printShort(int level, @NonNull String tag, @NonNull String msg) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case MLog.LOG_WTF:
                Log.wtf(tag, msg);
                break;
            // An unknown level drops the message and logs an error under tag LogImpl instead.
            default:
                Log.e("LogImpl", "printShort error with level " + level);
        }
    }

    static void printShort(int level,@NonNull String tag,@NonNull String msg,@Nullable Throwable tr) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case Log.DEBUG:
                Log.d(tag, msg, tr);
                break;
            case Log.INFO:
                Log.i(tag, msg, tr);
                break;
            case Log.WARN:
                Log.w(tag, msg, tr);
                break;
            case Log.ERROR:
                Log.e(tag, msg, tr);
                break;
            case MLog.LOG_WTF:
                Log.wtf(tag, msg, tr);
                break;
            default:
                Log.e("LogImpl", "printShort error with level " + level);
        }
    }

}
