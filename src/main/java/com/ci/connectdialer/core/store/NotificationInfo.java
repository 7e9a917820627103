/*
 * Holds one notification's text, image locations, details link, time and read state, and issues
 * ids for new notifications. The read field carries one of the three STATE_ values, which
 * NotificationDatabase stores and filters on. The no-argument constructor, and the full
 * constructor when given -1, both take an id from generateId. All instances share that generator's
 * state through the static lastId.
 */
package com.ci.connectdialer.core.store;

public class NotificationInfo {

    /**
     * NotificationDatabase puts these values into its SQL text, so stored read values must match
     * them: 0 unread, 1 read, 2 hidden.
     */
    public static int STATE_UNREAD = 0;
    public static int STATE_READ = 1;
    public static int STATE_HIDDEN = 2;


    private int    notificationId;
    private String title;
    private String msgTitle;
    private String msg;
    private String imgUrl;
    private String imgDomainFrontingUrl;
    private String imgPath;
    private String detailsUrl;
    private String detailsButtonTitle;
    private long   time;
    private int    read;

    /**
     * The last id handed out, shared by all instances. It starts at 0 and is read and written only
     * inside the synchronized generateId.
     */
    private static int lastId;

    /**
     * The current time in milliseconds, kept to the positive int range. An object created in the
     * same millisecond as the last one gets the next id, so generated ids are positive and unique.
     */
    private static synchronized int generateId() {
        long time = System.currentTimeMillis();
        // The mask keeps the low 31 bits of the time. If lastId is 1000 and the masked time is
        // also 1000, the result is 1001. If the masked time drops to 900, the result is still
        // 1001.
        lastId = Math.max((int)(time & Integer.MAX_VALUE), lastId + 1);
        return lastId;
    }

    /**
     * Every call advances lastId, even when the id is later replaced through setId, as
     * NotificationDatabase does when it reads rows.
     */
    public NotificationInfo() {
        this.notificationId = generateId();
    }

    public NotificationInfo(int id, String title, String msgTitle, String msg, String imgUrl, String imgDomainFrontingUrl,
                            String imgPath, String detailsUrl, String detailsButtonTitle, long time, int read) {

        this.notificationId = id;
        // Only -1 asks for a generated id; any other value, including 0 or other negatives, is
        // kept as given.
        if(this.notificationId==-1){
            this.notificationId = generateId();
        }
        this.title = title;
        this.msgTitle = msgTitle;
        this.msg = msg;
        this.imgUrl = imgUrl;
        this.imgDomainFrontingUrl = imgDomainFrontingUrl;
        this.imgPath = imgPath;
        this.detailsUrl = detailsUrl;
        this.detailsButtonTitle = detailsButtonTitle;
        this.time = time;
        this.read = read;
    }

    public int getId() {
        return notificationId;
    }

    public void setId(int id) {
        this.notificationId = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMsg() {
        return msg;
    }

    public void setImgDomainFrontingUrl(String imgDomainFrontingUrl) {
        this.imgDomainFrontingUrl = imgDomainFrontingUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgDomainFrontingUrl() {
        return imgDomainFrontingUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setDetailsButtonTitle(String detailsButtonTitle) {
        this.detailsButtonTitle = detailsButtonTitle;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getDetailsButtonTitle() {
        return detailsButtonTitle;
    }


    public long getTime() {
        return time;
    }

    public int getRead() {
        return read;
    }

    @Override
    public String toString() {
        // The id is labelled _id after its table column, and null strings print as null.
        return "NotificationInformation{" +
                "_id=" + notificationId +
                ", title='" + title + '\'' +
                ", msgTitle='" + msgTitle + '\'' +
                ", msg='" + msg + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", imgDomainFrontingUrl='" + imgDomainFrontingUrl + '\'' +
                ", imgPath='" + imgPath + '\'' +
                ", detailsUrl='" + detailsUrl + '\'' +
                ", detailsButtonTitle='" + detailsButtonTitle + '\'' +
                ", time=" + time +
                ", read=" + read +
                '}';
    }
}
