/*
 * All counts are ints that default to 0. Counting pages from 0, page p lies in unit p / unitSize:
 * page 7 with unitSize 5 falls in unit 1.
 */
package pritero.co.base.httpApi.response;

/**
 * 文档转换信息 (v1/documents/{md5}/info): the pages are stored in units of unitSize pages.
 */
public class FilePdfInfoResult {
    private int pageCount; // 总页数
    private int unitSize; // 每个单元的页数
    private int unitCount; // 单元数

    public int getPageCount() {
        return pageCount;
    }

    public int getUnitSize() {
        return unitSize;
    }

    public int getUnitCount() {
        return unitCount;
    }
}
