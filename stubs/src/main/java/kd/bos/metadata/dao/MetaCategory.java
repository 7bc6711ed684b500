package kd.bos.metadata.dao;

/** Stand-in for the Cosmic platform's metadata categories. */
public enum MetaCategory {
    Form, Entity
}
