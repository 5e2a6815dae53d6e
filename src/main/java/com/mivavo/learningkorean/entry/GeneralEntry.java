package com.mivavo.learningkorean.entry;

import com.mivavo.learningkorean.common.Def;

import java.io.File;
import java.io.Serializable;

/**
 * A category or a phrase; it travels in intents and bundles, hence Serializable.
 */
public class GeneralEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String title = "";
    private String korean = "";
    private String translate = "";
    private String pinyin = "";
    private String mp3 = "";
    private String image = "";
    private String urlAudio = "";
    private String vi_ = "";
    private int star;
    private int type;
    private int score;
    // -1: nothing passed yet, so a test starts at the first phrase
    private int positionPassed = -1;
    private boolean remind;
    private boolean remembered;
    private boolean passed;

    /**
     * Folder under Def.SDCARD_FOLDER holding the category's audio.
     */
    public String getSdcardAudioFolder() {
        return Def.SDCARD_AUDIO_FOLDER + File.separator + Def.SDCARD_AUDIO_COMMUNICATE_FOLDER;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKorean() {
        return korean;
    }

    public void setKorean(String korean) {
        this.korean = korean;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrlAudio() {
        return urlAudio;
    }

    public void setUrlAudio(String urlAudio) {
        this.urlAudio = urlAudio;
    }

    public String getVi_() {
        return vi_;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPositionPassed() {
        return positionPassed;
    }

    public void setPositionPassed(int positionPassed) {
        this.positionPassed = positionPassed;
    }

    public boolean isRemind() {
        return remind;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public boolean isRemembered() {
        return remembered;
    }

    public void setRemembered(boolean remembered) {
        this.remembered = remembered;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }
}
