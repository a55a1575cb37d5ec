package cn.m4399.operate;

/**
 * What the upgrade check found; the game's own kind is main.upgrade.GameUpgradeInfo.
 */
public class UpgradeInfo {
}
