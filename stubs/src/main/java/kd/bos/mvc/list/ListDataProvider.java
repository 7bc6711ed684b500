package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.stub.EntityStore;

/** Stand-in for the Cosmic platform's list data provider: the rows of one list page from the database. */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    protected boolean isRegisterProperty() {
        return false;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        java.util.List<Object> pks = EntityStore.pks(queryBuilder.getReturnEntityType(), queryBuilder.getFilters(), queryBuilder.getOrderBys());
        for (int i = Math.max(start, 0); i < pks.size() && i < start + limit; i++) {
            DynamicObject o = EntityStore.loadOne(queryBuilder.getReturnEntityType(), pks.get(i), 2);
            rows.add(o);
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(rows.size());
        return rows;
    }

    public int getRealCount() {
        return EntityStore.count(queryBuilder.getReturnEntityType(), queryBuilder.getFilters());
    }
}
