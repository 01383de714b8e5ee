// Jira stand-in: Crowd's entity query (a small real one, built by QueryBuilder).
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public class EntityQuery<T> implements Query<T> {
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int maxResults;

    public EntityQuery(EntityDescriptor entityDescriptor, SearchRestriction searchRestriction, int maxResults) {
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.maxResults = maxResults;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
