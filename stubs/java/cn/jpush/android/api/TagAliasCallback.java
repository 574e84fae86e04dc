package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the push service SDK's TagAliasCallback: told the result of setAliasAndTags
 * (code 0 is success).
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
