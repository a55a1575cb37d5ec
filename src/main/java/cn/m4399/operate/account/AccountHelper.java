package cn.m4399.operate.account;

import cn.m4399.operate.provider.OperateProvider;

public class AccountHelper {
    /**
     * Lets the pending login go on: the game hears it passed and the periodic checks start.
     */
    public static void proceed() {
        OperateProvider.getInstance().getSession().proceed();
    }
}
