// Stand-in for the Tencent QQ SDK's UiError (com.tencent.tauth), which is not served.
// The callers read nothing from it, so it carries nothing.
package com.tencent.tauth;

public class UiError {
}
