package org.solmerio.engine.html_presentation.chart.annotation;

/**
 * List of annotations.
 */
public class AnnotationList {
}
