package org.n52.series.db.beans;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Test entity: the abstract root of a single-table hierarchy, which the smoke test skips.
 */
@Entity
public abstract class AbstractFeatureEntity {

    @Id
    private Long id;

    @Override
    public String toString() {
        return "feature " + id;
    }
}
