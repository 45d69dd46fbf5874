/*
 * Plain data holder for one thread's display values, with every field public and mutable after
 * construction.
 */
package com.obnora.widget2;

public class HopThreadData {
    public String atid;
    public String image;
    public String date;
    public String name;
    public String text;
    public int color;
    public int unread;

    public HopThreadData(String aid, String img, String dt, String nm, String txt, int col) {
        atid = aid;
        image = img;
        date = dt;
        name = nm;
        text = txt;
        color = col;
        // unread is not a constructor argument, so it starts at zero until a caller assigns it.
        unread = 0;
    }
}
