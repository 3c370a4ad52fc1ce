/*
 * Exercises the service's RabbitMQ side end to end against a live broker. It covers the publisher
 * draining the out database's Outgoing table, and the consumer filling the in database's Incoming
 * table from classic queues and from streams. It also covers the processor copying messages into
 * ext tables, the AMQPCall command and the status command. Each test gets its own connection and
 * channel from connect(), and queue() and stream() must run after it, because they declare through
 * that channel and record names for disconnect() to delete. The service works on its own threads,
 * so tests wait with waitFor for stored rows or queue counts before asserting.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Against the real broker on localhost (guest/guest, stream port 5552), as .ci/run starts it
public class RabbitTest extends AppTest {
    /**
     * Owned by one test; opened in connect() and closed in disconnect(), which also closes the
     * test's channel with it.
     */
    Connection connection;
    Channel ch;
    /**
     * Names declared by queue() and stream(); streams are durable and would stay on the broker if
     * not deleted here.
     */
    List<String> queues = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        // A default ConnectionFactory uses the Java client's default host, port and guest
        // credentials.
        connection = new ConnectionFactory().newConnection();
        ch = connection.createChannel();
    }

    @After
    public void disconnect() throws Exception {
        // Deletion needs the open channel, so it must come before connection.close(); the
        // server-named queue declared with no arguments is exclusive and auto-delete and goes away
        // with the connection instead.
        for (String q : queues)
            ch.queueDelete(q);
        connection.close();
    }

    String queue() throws IOException {
        // The nanoTime suffix keeps names distinct between tests and between runs.
        String q = "dp.test.q." + System.nanoTime();
        // Non-exclusive because the service consumes it over its own connection, which an
        // exclusive queue would refuse.
        ch.queueDeclare(q, false, false, false, null);
        queues.add(q);
        return q;
    }

    String stream() throws IOException {
        String s = "dp.test.stream." + System.nanoTime();
        // Durable with x-queue-type stream, so the broker creates a stream that keeps messages and
        // offsets instead of a classic queue.
        ch.queueDeclare(s, true, false, false, Map.of("x-queue-type", "stream"));
        queues.add(s);
        return s;
    }

    String rmqConfig(String queue, String extra) {
        // extra is appended text such as ",\"streamPort\":5552", so it must begin with a comma or
        // be empty.
        return consuming(config("", ""), queue, extra);
    }

    String query(String db, String sql) throws Exception {
        // db and sql are pasted into JSON unescaped, so the SQL must hold no double quotes or
        // backslashes; rows come back as arrays of strings, e.g. [["0"]] for a zero count.
        return run("query", "{\"database\":\"" + db + "\",\"query\":\"" + sql + "\"}");
    }

    void publish(String queue, String appId, String body) throws IOException {
        // Every message carries type Data, header h=v and messageId "id-" plus the body, so a body
        // "theirs" is expected back with MessageId "id-theirs".
        ch.basicPublish("", queue, new AMQP.BasicProperties.Builder().appId(appId).type("Data").messageId("id-" + body)
                .headers(Map.of("h", "v")).build(), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void publisherSendsOutgoingRowsAndMarksThemAcked() throws Exception {
        // Non-durable and auto-delete, so the exchange needs no cleanup.
        ch.exchangeDeclare("dp.test.out", BuiltinExchangeType.DIRECT, false, true, null);
        String q = ch.queueDeclare().getQueue();
        ch.queueBind(q, "dp.test.out", "rk");
        // The service is started before the row is written, so the running publisher has to notice
        // the new Outgoing row.
        run("start", config("", ""));
        // Headers is JSON text inside a JSON string, hence the double escaping; its namespace key
        // must become an AMQP header of the sent message.
        run("replace", "{\"database\":\"out\",\"table\":\"Outgoing\",\"fields\":{\"Exchange\":\"dp.test.out\",\"RoutingKey\":\"rk\","
                + "\"Body\":\"hello\",\"MessageId\":\"m-1\",\"Type\":\"Goods\",\"Headers\":\"{\\\"namespace\\\":\\\"ns\\\"}\"}}");
        waitFor(() -> ch.messageCount(q) == 1);
        GetResponse r = ch.basicGet(q, true);
        assertEquals("hello", new String(r.getBody(), StandardCharsets.UTF_8));
        assertEquals("m-1", r.getProps().getMessageId());
        assertEquals("Goods", r.getProps().getType());
        assertEquals("ns", r.getProps().getHeaders().get("namespace").toString());
        assertTrue(r.getProps().getHeaders().containsKey("publishDateTime"));
        assertTrue(r.getProps().getAppId().startsWith("dev-1_"));
        // acked rows are kept until they are processed and cleared
        waitFor(() -> query("out", "select count(*) from Outgoing where Flags & 2 = 0").equals("[[\"0\"]]"));
    }

    @Test
    public void consumerStoresForeignMessagesAndSkipsItsOwn() throws Exception {
        // A plain queue gives a consumer that must acknowledge each message itself.
        String q = queue();
        run("start", rmqConfig(q, ""));
        publish(q, "other", "theirs");
        waitFor(() -> query("in", "select count(*) from Incoming").equals("[[\"1\"]]"));
        // The service's own app id is read from its Settings table, so the next messages are ones
        // the consumer must recognise as its own.
        String own = JSON.readTree(query("in", "select Value from Settings where Name = 'app_id'")).get(0).get(0).asText();
        publish(q, own, "mine");
        // Carries the own app id but no type; it must be skipped as well.
        ch.basicPublish("", q, new AMQP.BasicProperties.Builder().appId(own).build(), "mine, with no type".getBytes());
        // The queue empties only after the broker has delivered all three messages.
        waitFor(() -> ch.messageCount(q) == 0);
        // Absence of a stored row cannot be waited for, so the sleep leaves the consumer time to
        // store anything it wrongly kept.
        Thread.sleep(500);
        assertEquals("[[\"1\"]]", query("in", "select count(*) from Incoming"));
        // Body is stored compressed; decompress asks the query to return it as text, with columns
        // in the order selected.
        JsonNode row = JSON.readTree(run("query", "{\"database\":\"in\",\"query\":\"select MessageId, Type, Headers, Body from Incoming\",\"decompress\":true}")).get(0);
        assertEquals("id-theirs", row.get(0).asText());
        assertEquals("Data", row.get(1).asText());
        assertEquals("v", JSON.readTree(row.get(2).asText()).get("h").asText());
        assertEquals("theirs", row.get(3).asText());
        // all were acked: none comes back to the queue when the consumer closes
        run("stop", "{}");
        // Unacknowledged messages would be requeued when the consumer's channel closes, so a zero
        // count afterwards shows each one was acknowledged.
        Thread.sleep(500);
        assertEquals(0, ch.messageCount(q));
    }

    @Test
    public void streamConsumerStoresOffsetsAndResumesWithoutDuplicates() throws Exception {
        String stream = stream();
        {
            // Published before the service starts, so the consumer must read the stream from its
            // start to get offsets 0 and 1.
            publish(stream, "other", "s0");
            publish(stream, "other", "s1");
            run("start", rmqConfig(stream, ",\"streamPort\":5552"));
            waitFor(() -> query("in", "select MessageId, Offset from Incoming order by Id").equals("[[\"id-s0\",\"0\"],[\"id-s1\",\"1\"]]"));
            // After the reconnect the consumer must resume after the stored offset 1; re-reading
            // the stream would store s0 and s1 a second time.
            run("reloadRMQ", "{}");
            publish(stream, "other", "s2");
            waitFor(() -> query("in", "select count(*) from Incoming").equals("[[\"3\"]]"));
            // Lets any duplicate delivery arrive before the exact row list is compared.
            Thread.sleep(2000);
            assertEquals("[[\"id-s0\",\"0\"],[\"id-s1\",\"1\"],[\"id-s2\",\"2\"]]", query("in", "select MessageId, Offset from Incoming order by Id"));
        }
    }

    @Test
    public void streamMessageThatFailsToBeStoredIsStoredAgainBeforeTheNextOne() throws Exception {
        String stream = stream();
        run("start", rmqConfig(stream, ",\"streamPort\":5552"));
        // The trigger aborts every insert into Incoming while Full has a row, so storing the next
        // stream message fails with the text "disk full".
        for (String sql : new String[]{"create table Full (x)", "insert into Full values (1)",
                "create trigger full before insert on Incoming when exists (select 1 from Full) begin select raise(abort, 'disk full'); end"})
            run("execute", "{\"database\":\"in\",\"query\":\"" + sql + "\"}");
        publish(stream, "other", "s0");
        // The error logged under the StreamConsumer tag shows the failed store was tried.
        waitFor(() -> ShadowLog.getLogsForTag("StreamConsumer").stream().anyMatch(l -> l.msg.contains("disk full")));
        // Emptying Full lets inserts succeed again without dropping the trigger.
        run("execute", "{\"database\":\"in\",\"query\":\"delete from Full\"}");
        publish(stream, "other", "s1");
        // Ordered by stream offset, s0 must come before s1, so the failed message was stored again
        // rather than skipped.
        waitFor(() -> query("in", "select MessageId from Incoming order by Offset").equals("[[\"id-s0\"],[\"id-s1\"]]"));
    }

    @Test
    public void processorWritesNamespacedMessagesIntoExtTables() throws Exception {
        // source names the body key feeding a column; version_date and body have none, and the
        // asserts below expect a filled version_date and the whole message in body.
        String schema = "{\"table\":\"Goods\",\"fields\":[{\"name\":\"id\",\"source\":\"Ссылка\"},{\"name\":\"name\",\"source\":\"Наименование\"},"
                + "{\"name\":\"version_date\"},{\"name\":\"body\"}]}";
        // Numeric sources index into an array row: for [["b1","a1"]], a takes element 1 ("a1") and
        // b element 0 ("b1").
        String arraySchema = "{\"table\":\"Pairs\",\"fields\":[{\"name\":\"a\",\"source\":1},{\"name\":\"b\",\"source\":0}]}";
        // The ext database holds DataSchema, mapping a namespace header value to a table schema,
        // plus the target tables.
        run("start", config(",\"ext\":\"" + extDb("goods.db",
                "create table DataSchema (Namespace text, Schema text)",
                "insert into DataSchema values ('ns', '" + schema + "'), ('pairs', '" + arraySchema + "')",
                "create table Goods (id text primary key, name text, version_date text, body blob)",
                "create table Pairs (a text primary key, b text)") + "\"", ""));
        // Body is filled by writeValueAsString, so %s receives the message as a quoted, escaped
        // JSON string.
        String out = "{\"database\":\"out\",\"table\":\"Outgoing\",\"fields\":{\"Exchange\":\"amq.fanout\",\"Headers\":\"{\\\"namespace\\\":\\\"%s\\\"}\",\"Body\":%s}}";
        // The three ns bodies cover a single object, an array of objects, and an object with two
        // lists whose entries together give g3 both id and name.
        run("replace", String.format(out, "ns", JSON.writeValueAsString("{\"Идентификатор\":\"g1\",\"Наименование\":\"Гвоздь\"}")));
        run("replace", String.format(out, "ns", JSON.writeValueAsString("[{\"Идентификатор\":\"g2\",\"Наименование\":\"Болт\"}]")));
        run("replace", String.format(out, "ns", JSON.writeValueAsString("{\"Отбор\":[{\"Идентификатор\":\"g3\"}],\"Реквизиты\":[{\"Наименование\":\"Шуруп\"}]}")));
        // No schema exists for this namespace, so no g4 row is expected in Goods.
        run("replace", String.format(out, "unknown", JSON.writeValueAsString("{\"Идентификатор\":\"g4\"}")));
        // Written straight into Incoming, so the processor must also handle messages on the
        // incoming side.
        run("replace", String.format("{\"database\":\"in\",\"table\":\"Incoming\",\"fields\":{\"MessageId\":\"x\",\"Headers\":\"{\\\"namespace\\\":\\\"%s\\\"}\",\"Body\":%s}}",
                "pairs", JSON.writeValueAsString("[[\"b1\",\"a1\"]]")));
        // Waits until no Outgoing row still has Status 0 and the one Incoming row has Status 1.
        waitFor(() -> query("out", "select count(*) from Outgoing where Status = 0").equals("[[\"0\"]]")
                && query("in", "select Status from Incoming").equals("[[\"1\"]]"));
        assertEquals("[[\"g1\",\"Гвоздь\"],[\"g2\",\"Болт\"],[\"g3\",\"Шуруп\"]]", query("ext", "select id, name from Goods order by id"));
        // The body column is stored compressed, so it is read back with decompress.
        String body = JSON.readTree(run("query", "{\"database\":\"ext\",\"query\":\"select body from Goods where id = 'g2'\",\"decompress\":true}")).get(0).get(0).asText();
        assertEquals("g2", JSON.readTree(body).get("Идентификатор").asText());
        assertFalse(query("ext", "select version_date from Goods where id = 'g1'").contains("null"));
        assertEquals("[[\"a1\",\"b1\"]]", query("ext", "select a, b from Pairs"));
    }

    @Test
    public void amqpCallChangesTheBroker() throws Exception {
        // Starts with a queue so the service connects; status 0 is awaited before any AMQPCall is
        // made.
        run("start", rmqConfig(queue(), ""));
        waitFor(() -> json("status", "{}").get("status").asInt() == 0);
        run("AMQPCall", "{\"method\":\"declareExchange\",\"name\":\"dp.test.ex\",\"type\":\"fanout\",\"properties\":\"\"}");
        // properties is JSON text of queue arguments, here a length limit, passed next to the
        // priority setting.
        run("AMQPCall", "{\"method\":\"declareQueue\",\"name\":\"dp.test.q\",\"persistent\":false,\"exclusive\":false,\"autodelete\":false,\"maxPriority\":5,\"properties\":\"{\\\"x-max-length\\\":10}\"}");
        run("AMQPCall", "{\"method\":\"bindQueue\",\"queue\":\"dp.test.q\",\"exchange\":\"dp.test.ex\",\"routingKey\":\"\",\"properties\":\"\"}");
        ch.basicPublish("dp.test.ex", "", null, "x".getBytes());
        waitFor(() -> ch.messageCount("dp.test.q") == 1);
        // After unbinding, the second publish must not reach the queue, so its count stays at 1.
        run("AMQPCall", "{\"method\":\"unbindQueue\",\"queue\":\"dp.test.q\",\"exchange\":\"dp.test.ex\",\"routingKey\":\"\"}");
        ch.basicPublish("dp.test.ex", "", null, "x".getBytes());
        Thread.sleep(500);
        assertEquals(1, ch.messageCount("dp.test.q"));
        run("AMQPCall", "{\"method\":\"deleteQueue\",\"name\":\"dp.test.q\",\"ifunused\":false,\"onlyIfEmpty\":false}");
        run("AMQPCall", "{\"method\":\"deleteExchange\",\"name\":\"dp.test.ex\",\"ifunused\":false}");
        // A failed passive declare closes the channel it ran on, so a separate channel keeps ch
        // usable for disconnect().
        Channel c = connection.createChannel();
        try {
            c.queueDeclarePassive("dp.test.q");
            throw new AssertionError("queue still there");
        } catch (IOException expected) {
        }
        assertTrue(error("AMQPCall", "{\"method\":\"purge\"}").contains("Unsupported AMQP call purge"));
        run("stop", "{}");
        // Once stopped, AMQPCall is refused instead of reaching the broker.
        assertTrue(error("AMQPCall", "{\"method\":\"declareExchange\"}").contains("Service not started"));
    }

    @Test
    public void statusShowsErrorsAndTimesAndReloadReconnects() throws Exception {
        String q = queue();
        // A wrong password makes both the consumer and the publisher connections fail with
        // ACCESS_REFUSED.
        run("start", rmqConfig(q, "").replace("\"password\":\"guest\"", "\"password\":\"wrong\""));
        waitFor(() -> json("status", "{}").get("consumerError").asText().contains("ACCESS_REFUSED"));
        JsonNode status = json("status", "{}");
        // Status 3 reports the failing connections while message still says Running.
        assertEquals(3, status.get("status").asInt());
        assertEquals("Running", status.get("message").asText());
        assertTrue(status.get("publisherError").asText().contains("ACCESS_REFUSED"));

        // Starting again while running replaces the configuration with the correct password.
        run("start", rmqConfig(q, ""));
        waitFor(() -> json("status", "{}").get("status").asInt() == 0 && !json("status", "{}").get("lastExchange").asText().isEmpty());
        String connected = json("status", "{}").get("lastConnect").asText();
        // Waits over a second so the reconnect's lastConnect can differ from the value saved
        // before it.
        Thread.sleep(1100);
        run("reloadRMQ", "{}");
        waitFor(() -> !json("status", "{}").get("lastConnect").asText().equals(connected));
        assertNotEquals(connected, json("status", "{}").get("lastConnect").asText());
    }
}
