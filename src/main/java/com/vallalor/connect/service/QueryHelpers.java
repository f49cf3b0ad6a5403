package com.vallalor.connect.service;

public class QueryHelpers
{
    private static final int MAX_QUERY_LOG_LENGTH = 1024;

    /**
     * The query on one line, cut at 1024 characters.
     */
    public static String formatQueryForLogs(String query)
    {
        // Runs of whitespace, newlines included, become one space, so a query logs on one line.
        String line = query.replaceAll("\\s+", " ").trim();
        return line.length() > MAX_QUERY_LOG_LENGTH ? line.substring(0, MAX_QUERY_LOG_LENGTH) : line;
    }
}
