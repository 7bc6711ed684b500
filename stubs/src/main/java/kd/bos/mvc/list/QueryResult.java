package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the Cosmic platform's list query result: the page's rows and the count. */
public class QueryResult {
    private int dataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
