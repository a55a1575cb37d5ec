/*
 * The anti-addiction package's own logger, tagged m4399.anti.
 */
package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.support.AlLog;

class AntiLogHolder {
    static final AlLog logger = new AlLog("m4399.anti");
}
