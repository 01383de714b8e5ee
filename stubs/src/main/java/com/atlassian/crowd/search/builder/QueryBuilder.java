// Jira stand-in: Crowd's query builder (a small real one).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    /**
     * Ignores returnType, unlike Crowd, whose query keeps it to decide whether names or whole
     * entities come back.
     */
    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<T>(entity);
    }

    public static class PartialEntityQuery<T> {
        private final EntityDescriptor entity;

        PartialEntityQuery(EntityDescriptor entity) {
            this.entity = entity;
        }

        public PartialEntityQueryWithRestriction<T> with(SearchRestriction restriction) {
            return new PartialEntityQueryWithRestriction<T>(entity, restriction);
        }
    }

    public static class PartialEntityQueryWithRestriction<T> {
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;

        PartialEntityQueryWithRestriction(EntityDescriptor entity, SearchRestriction restriction) {
            this.entity = entity;
            this.restriction = restriction;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<T>(entity, restriction, maxResults);
        }
    }
}
