// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.extension.bean;

/**
 * 技能商店页面的类型。
 */
public enum SkillStoreType {
    MAIN
}
