package org.n52.series.db.beans;

import jakarta.persistence.Entity;

/**
 * Test entity: the concrete feature that the smoke test reads.
 */
@Entity
public class FeatureEntity extends AbstractFeatureEntity {
}
