/*
 * Enumerates kinds of taint sink, each pairing a finding message template with a fixed description
 * text. The templates carry %(sourceVariableName) and %(sinkVariableName) placeholders, and the
 * two getters return either text as stored.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

public enum ETaintSinkType {

    FILENAME("Directory traversal with '%(sourceVariableName)' propagating to '%(sinkVariableName)'.",
            "A data value is read from user input and passed to a critical statement that accepts filenames."),
    OS_COMMAND("Execution of OS command: '%(sourceVariableName)' reaching '%(sinkVariableName)'.",
            "A data value is read from user input and passed to a statement that executes OS commands."),
    SQL_INJECTION("SQL injection from '%(sourceVariableName)' to '%(sinkVariableName)'.",
            "A data value is read from user input and dynamically influences a statement that executes SQL queries."),
    /**
     * Differs from SQL_INJECTION only in its description, which says the value is passed to the
     * SQL statement rather than dynamically influencing it.
     */
    USER_DEPENDENT_DB_ACCESS("DB access influenced by user: '%(sourceVariableName)' to '%(sinkVariableName)'.",
            "A data value is read from user input and passed to a statement that executes SQL queries."),
    /**
     * Its description names no specific kind of critical statement, unlike the other constants.
     */
    OTHER("Tainted parameter '%(sourceVariableName)' reaches variable '%(sinkVariableName)' in sink.",
            "A data value is read from user input and passed to a critical statement."),
    ABAP_COMMAND_INJECTION("ABAP command injection: '%(sourceVariableName)' reaching '%(sinkVariableName)'.",
            "A data value is read from user input and used to generate executable ABAP code.");

    private String findingDescription;
    String findingMessageTemplate;

    /**
     * The arguments come template first and description second, the reverse of the field
     * declaration order, so each constant above must list its texts in that order.
     */
    private ETaintSinkType(String findingMessageTemplate, String findingDescription) {
        this.findingMessageTemplate = findingMessageTemplate;
        this.findingDescription = findingDescription;
    }

    /** Gets a text template including placeholders for the finding's message */
    public String getFindingMessageTemplate() {
        return findingMessageTemplate;
    }

    public String getFindingDescription() {
        return findingDescription;
    }
}
