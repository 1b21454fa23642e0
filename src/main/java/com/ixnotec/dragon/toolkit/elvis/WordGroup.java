package com.ixnotec.dragon.toolkit.elvis;

/**
 * A group of words an engine can load as a whole (see ElvisBackend.loadWordGroups). Nothing in
 * the toolkit builds one yet.
 */
public final class WordGroup {
}
