package com.cyderex.model;

/**
 * Stand-in for the CydeRex model library (not served): the kind of application a model query
 * context is built for.
 */
public enum ApplicationType {
	MOBILE
}
