package org.n52.series.db.beans.relation;

import java.io.Serializable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Test entity with a composite id, whose last rows are read without ordering, in a sub-package
 * that discovery must reach too.
 */
@Entity
public class FeatureRelationEntity implements Serializable {

    @Id
    private Long parentId;

    @Id
    private Long childId;
}
