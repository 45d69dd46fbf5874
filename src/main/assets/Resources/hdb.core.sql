-- Schema of the core database hdb.core.<db.ver>. The JavaScript side creates the file from it, and the
-- background sync (com.obnora.gcmjs2.Sync) reads and writes these columns. A sync state is stored with
-- a plain insert after it was read, so its id replaces the earlier row.
create table sync(account text, id text primary key on conflict replace, more integer, ts integer, utstrn text);
create table kv(account text, k text, v text, primary key(account, k));
insert into kv(account, k, v) values('@', 'dirty_threads', '{}');
create table threads(atid text primary key, account text, id text, chain_id text, status integer, priority integer, type text, ctype integer, dtype text, ts integer, its integer, ots integer, sts integer, mts integer, utstrn text, unseen integer, iunseen integer, starred integer, total integer, alert text, meta text, tags text, message_id text, tc text);
create table messages(account text, id text, thread_id text, chain_id text, re integer, mode integer, ts integer, sts integer, mts integer, attachments text, attachcntr integer, metadata text, tags text, unseen integer, starred integer, utstrn text, sturi text, cid text, people text, subject text, message text, primary key(account, id));
