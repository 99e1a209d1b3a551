package com.quatalor.core.model;

/**
 * A model the consumer API answers with.
 */
public abstract class ModelBase {
}
