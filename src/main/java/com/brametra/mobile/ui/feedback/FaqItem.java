/*
 * Serializable value holding one FAQ entry's question, answer and id, in public mutable fields set
 * by a single constructor.
 */
package com.brametra.mobile.ui.feedback;

import java.io.Serializable;

/**
 * 常见问题条目：问题、答案及编号，经Bundle传给HelpDetailActivity.
 */
public class FaqItem implements Serializable {

    public String question;
    public String answer;
    public int id;

    public FaqItem(String question, String answer, int id) {
        this.question = question;
        this.answer = answer;
        this.id = id;
    }
}
