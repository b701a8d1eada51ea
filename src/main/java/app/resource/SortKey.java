/*
 * Abstract base for keys comparable with one another; subclasses implement compareTo.
 */
package app.resource;

public abstract class SortKey implements Comparable<SortKey>
{
}
