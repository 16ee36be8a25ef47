/*
 * Builds a five-row Parquet file for the schema tests: write turns each entry of ROWS into a Group
 * of SCHEMA and streams it to a local file through the example writer. Two columns get nothing
 * from ROWS. hello_world is derived from qty, and "sold at" is one fixed INT96 time shared by
 * every row.
 */
package com.belvenix;

import java.io.File;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/** Writes the test's Parquet file with parquet's example writer. */
public class ParquetFiles {

    /**
     * The "sold at" column, whose name holds a space, is joined onto the parsed text schema by a
     * union with a separately built INT96 field, so it ends up last.
     */
    public static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
            "message p { required int32 qty; required double price; required binary name (UTF8); required boolean active; required int64 hello_world; }")
            .union(new MessageType("p", new PrimitiveType(Type.Repetition.REQUIRED, PrimitiveType.PrimitiveTypeName.INT96, "sold at")));

    /** Rows: (qty, price, name, active); each is "sold at" 2024-12-13T01:02:03Z. */
    public static final Object[][] ROWS = {
        {5, 9.5, "apple", true}, {10, 12.0, "banana", false}, {15, 30.25, "cherry", true},
        {20, 8.0, "apricot", false}, {25, 50.0, "blueberry", true},
    };

    public static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Removes any file an earlier run left, so the writer always starts a fresh one.
        file.delete();
        SimpleGroupFactory groups = new SimpleGroupFactory(SCHEMA);
        // Closing the writer at the end of the try block finishes the file.
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(file.toPath()))
                .withType(SCHEMA).build()) {
            for (Object[] row : ROWS) {
                // hello_world unboxes qty and widens it to long for the int64 column, so qty 5
                // becomes 5000. The NanoTime's nanos-of-day, 3723000000000, is 3723 s, which is
                // 01:02:03.
                writer.write(groups.newGroup().append("qty", (Integer) row[0]).append("price", (Double) row[1])
                        .append("name", (String) row[2]).append("active", (Boolean) row[3])
                        .append("hello_world", (long) (Integer) row[0] * 1000)
                        .append("sold at", new NanoTime(2460658, 3723000000000L)));
            }
        }
    }
}
