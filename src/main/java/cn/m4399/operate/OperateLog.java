/*
 * The shared logger, tagged m4399.operate, used by the request and upgrade code.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlLog;

public class OperateLog {
    public static final AlLog logger = new AlLog("m4399.operate");
}
