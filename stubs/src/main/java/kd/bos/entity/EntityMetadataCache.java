package kd.bos.entity;

import kd.bos.stub.Metadata;

/** Stand-in for the Cosmic platform's metadata cache: entity types built from metadata/NUMBER.json. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.of(number).type();
    }
}
