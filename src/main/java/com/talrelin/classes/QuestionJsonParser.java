/*
 * Turns one question's JSON text into a Question with its list of Answer objects, then rewrites
 * each answer's ask count as a rounded percentage of all asks. Errors are reported through the
 * static hasError and errorMessage fields, which parse resets at its start and which the getString
 * and getInt helpers may set partway through. parse returns null on a fatal error, yet it can
 * still return a Question after a helper has flagged a bad field. Because that state is static, it
 * is shared by all callers and describes only the latest parse.
 */
package com.talrelin.classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuestionJsonParser {
    private static final String TAG = "JsonParserQ";
    private static boolean hasError;
    private static String errorMessage;

    /**
     * Holder filled by parse; its defaults are empty strings and zeros, but string fields read
     * from JSON become null when their key is missing.
     */
    public static final class Question {
        public String guid = "";
        public int questionNumber = 0;
        public int total = 0;
        public int time1 = 0;
        public int time2 = 0;
        public int xp = 0;
        public int nextXp = 0;
        public int answerLines = 0;
        public String text = "";
        public String image = "";
        public List<Answer> answers = new ArrayList<>();

        /**
         * One answer option; once parse returns, ask holds a percentage rather than the raw count
         * from the JSON.
         */
        public final static class Answer {
            public boolean correct = false;
            public int id = 0;
            public boolean isImage = false;
            public String answerText = "";
            public int ask = 0;

            @Override
            public final String toString() {
                return "{ correct:" + (this.correct ? "TRUE" : "FALSE") + ",  id: " + this.id +
                        ",  isImg: " + (this.isImage ? "TRUE" : "FALSE") +
                        ", ask: " + this.ask +
                        ",  answer: " + this.answerText + "}";
            }
        }

        @Override
        public final String toString() {
            return "{ qGUID:" + this.guid + ", qNr:" + this.questionNumber +
                    ", qTot:" + this.total + ", time1:" + this.time1 + ", time2:" + this.time2 +
                    ", xp:" + this.xp + ", nextXp:" + this.nextXp + ", ansLines:" + this.answerLines +
                    ", text:" + this.text + ", img:" + this.image  + "\n  answers: " + this.answers.toString() + "}";
        }
    }

    public static Question parse(String questionJson) {
        try {
            hasError = false;
            errorMessage = "";
            // Null or empty input returns null without logging or reporting, unlike malformed JSON
            // below.
            if (questionJson == null || questionJson.length() == 0) {
                hasError = true;
                errorMessage = "Invalid json string (null or empty string)";
                return null;
            }

            JSONObject jsonLocal;
            try {
                jsonLocal = new JSONObject(questionJson);
            } catch (JSONException jsex) {
                Globals.logError(TAG, jsex);
                hasError = true;
                errorMessage = "Invalid json string";
                Globals.reportException(jsex);
                return null;
            }

            //create Question record from json object
            Question question = new Question();
            // These assignments replace the field defaults, so guid, text or image end up null
            // when their key is missing.
            question.guid = getString(jsonLocal, "q_guid");
            question.questionNumber = getInt(jsonLocal, "nr");
            question.total = getInt(jsonLocal, "tot");
            question.time1 = getInt(jsonLocal, "time1");
            question.time2 = getInt(jsonLocal, "time2");
            question.xp = getInt(jsonLocal, "xp");
            question.nextXp = getInt(jsonLocal, "next_xp");
            question.answerLines = getInt(jsonLocal, "a_lines");
            question.text = getString(jsonLocal, "text");
            question.image = getString(jsonLocal, "img");

            //get answers from json array
            JSONArray jsonAnswers = jsonLocal.getJSONArray("ans");
            // Sum of all raw ask counts, used below as the denominator for the percentages.
            int totValue = 0;
            for (int i = 0; i < jsonAnswers.length(); i++) {
                Question.Answer ans = new Question.Answer();
                JSONObject currentAns = jsonAnswers.getJSONObject(i);
                // Flags arrive as integers, and only the value 1 counts as true.
                ans.correct = (getInt(currentAns, "c") == 1);
                ans.id = getInt(currentAns, "id");
                ans.isImage = (getInt(currentAns, "is_img") == 1);
                ans.answerText = getString(currentAns, "answer");
                ans.ask = getInt(currentAns, "ask");
                totValue += ans.ask;
                question.answers.add(ans);
            } //get answers

            //adjust ask value based on total
            for (int i = 0; i < jsonAnswers.length(); i++) {
                // Each share is ask * 100 / total, rounded half up: asks 1, 2, 1 give a total of 4
                // and become 25, 50, 25, while asks 1, 1, 1 become 33 each, so the results need
                // not add up to 100.
                int originalAsk = question.answers.get(i).ask;
                double scaledAsk = (originalAsk * 100.0);
                double total = (float) totValue;
                // When every ask is 0 the division is 0 / 0, which gives NaN, and Math.round turns
                // NaN into 0.
                double percent = (scaledAsk / total);
                question.answers.get(i).ask = (int) Math.round(percent);

                Integer.toString(originalAsk);
                String[] debugMessage = new String[1];
                debugMessage[0] = Integer.toString(question.answers.get(i).ask);
            } //adjust ask value

            return question;

        } catch (Exception ex) {
            // Any other JSON error, such as a missing "ans" array or an element that is not an
            // object, lands here and discards the partly built question.
            Globals.logError(TAG, ex);
            hasError = true;
            errorMessage = "Database error";
            return null;
        }
    }


    /**
     * Returns null for a missing key as well as for a failed read; only the failure sets the
     * static error state.
     */
    private static String getString(JSONObject json, String name) {
        try {
            String value = null;
            if (json.has(name)) {
                value = json.getString(name);
            }
            return value;
        } catch (Exception ex) {
            Globals.logError(TAG, ex);
            hasError = true;
            errorMessage = "getString error";
            return null;
        }
    }

    /**
     * A missing key gives 0; a failed read also gives 0 but sets the static error state without
     * stopping parse.
     */
    private static int getInt(JSONObject json, String name) {
        try {
            int value = 0;
            if (json.has(name)) { value = json.getInt(name); }
            return value;
        } catch (Exception ex) {
            Globals.logError(TAG, ex);
            hasError = true;
            errorMessage = "getInt error";
            return 0;
        }
    }
}
