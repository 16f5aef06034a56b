package com.landemex.indoormap;

/**
 * Input for one labelled region; codes lists the spaces merged into it.
 */
public class SaleOverlayData {
    public long id;
    public String code;
    // 查询编码，逗号分隔
    public String codes;
    // 楼层
    public int floor;
    // 标注内容(顶部)
    public String textTop;
    // 标注内容（中间）
    public String textCenterTop;
    //标注内容(中间,常规)
    public String textCenterBottom;
    //标注内容(底部)
    public String textBottom;
    // 标注色块类别
    public String state;
    // 是否作为创建导航点 0 否 1 是
    public int flag;
}
