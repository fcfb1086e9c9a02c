package com.pridatra.unity.notification.extension;

/**
 * One quiz of the JSON list that addQuizNotification stores.
 */
public class QuizMsg {
    public int id;
    public String content;
    public String answerA;
    public String answerB;
}
