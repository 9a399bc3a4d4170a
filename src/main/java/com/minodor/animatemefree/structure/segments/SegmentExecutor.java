package com.minodor.animatemefree.structure.segments;

/**
 * Defines a method for executing some action on a segment
 */
public interface SegmentExecutor {
    /**
     * Called once per segment of a subtree by Segment.execute.
     */
    void execute(Segment segment);
}
