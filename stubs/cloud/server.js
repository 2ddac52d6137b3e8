// Stand-in for two outside services the app calls over https, written from the app's callers:
// - Azure Cosmos DB's REST API as CosmosDBHelper uses it (https://<db>.documents.azure.com:443/dbs/<db>/colls/<coll>/docs[/<id>]):
//   read one document, read a collection's feed, create/upsert (POST, x-ms-documentdb-is-upsert), partial update (PATCH,
//   {"operations":[{"op":"set",...}]}). Every request must carry the master-key signature of its verb, resource type,
//   resource link and x-ms-date, made with the database's key; otherwise 401. The collection "Licenses" is a licence
//   server that refuses every request (403): no licence is ever issued here.
// - The vendor's table functions (https://<name>.azurewebsites.net/api/<Function>?code=<key>&table=...), as AzureDBHelper,
//   RealTimeHelper and SyncManager call them, over entities kept per table (users in table DCWorks_Users). Deletes close a
//   row (RTStatus "Closed", new RTTime) so that syncing devices remove it. GetTableEntities/DeleteTableEntities apply the
//   app's GetTableEntityRequest (filters joined by And/Or with And binding tighter, as in SQL; select; unique; sorting;
//   limit; pageSize/pageOffset). UpdateOauth2Token and MakeApiCall use the connector stored in the ApiConnectors collection;
//   its Oauth2Params may hold TokenUrl, ClientId, ClientSecret, Scope, Username, Password and PrivateKey (PEM, for
//   private_key_jwt) besides the AccessToken, RefreshToken and ExpiresAt the app reads.
// State is in memory. Admin paths for tests and the start: POST /__standin/seed (merge a seed), POST /__standin/reset,
// GET /__standin/dump. Seed: {"cosmos": {"<db>": {"key": "<base64>", "collections": {"<coll>": [docs]}}},
//                             "functions": {"key": "<code>", "tables": {"<table>": [entities]}}}
// Usage: node server.js --pfx server.p12 --pwd <password> [--host 127.0.0.1] [--port 443] [--seed seed.json]
//                       [--ca extra-ca.pem] [--hosts hosts-file]
'use strict';
const https = require('https'), http = require('http'), tls = require('tls'), crypto = require('crypto');
const fs = require('fs'), dns = require('dns');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const ca = args.ca ? [...tls.rootCertificates, fs.readFileSync(args.ca, 'utf8')] : undefined;
const hosts = {};
if (args.hosts) for (const line of fs.readFileSync(args.hosts, 'utf8').split('\n')) {
  const [ip, ...names] = line.replace(/#.*/, '').trim().split(/\s+/);
  for (const n of names) hosts[n.toLowerCase()] = ip;
}
const PREFIX = '8au374_column:';

let state;
function reset() { state = { cosmos: {}, functions: { key: null, tables: {} } }; }

function seed(s) {
  for (const [db, d] of Object.entries(s.cosmos || {})) {
    const target = state.cosmos[db] = state.cosmos[db] || { key: null, colls: {} };
    if (d.key) target.key = d.key;
    for (const [coll, docs] of Object.entries(d.collections || {})) {
      const m = target.colls[coll] = target.colls[coll] || new Map();
      for (const doc of docs) m.set(doc.id, system(doc));
    }
  }
  const f = s.functions || {};
  if (f.key) state.functions.key = f.key;
  for (const [t, rows] of Object.entries(f.tables || {})) {
    state.functions.tables[t] = state.functions.tables[t] || [];
    for (const r of rows) insert(t, r, r.RowKey == null);
  }
}

function dump() {
  const cosmos = {};
  for (const [db, d] of Object.entries(state.cosmos)) {
    cosmos[db] = { key: d.key, collections: {} };
    for (const [c, m] of Object.entries(d.colls)) cosmos[db].collections[c] = [...m.values()];
  }
  return { cosmos, functions: state.functions };
}

// ---------------------------------------------------------------- Cosmos DB
function system(doc) {
  const rid = doc._rid || crypto.randomBytes(8).toString('base64');
  return { ...doc, _rid: rid, _self: `docs/${rid}/`, _etag: `"${crypto.randomUUID()}"`, _attachments: 'attachments/',
    _ts: Math.floor(Date.now() / 1000) };
}

function cosmosError(res, status, code, message) { send(res, status, { code, message }); }

function authorized(req, key, link) {
  const date = req.headers['x-ms-date'], auth = req.headers['authorization'];
  if (!key || !date || !auth) return false;
  let token;
  try { token = decodeURIComponent(auth); } catch (e) { return false; }
  const p = {};
  for (const kv of token.split('&')) { const i = kv.indexOf('='); p[kv.slice(0, i)] = kv.slice(i + 1); }
  if (p.type !== 'master' || p.ver !== '1.0' || !p.sig) return false;
  const text = `${req.method.toLowerCase()}\ndocs\n${link}\n${date.toLowerCase()}\n\n`;
  const sig = crypto.createHmac('sha256', Buffer.from(key, 'base64')).update(text, 'utf8').digest('base64');
  return sig === p.sig;
}

function partitionKey(req) {
  const h = req.headers['x-ms-documentdb-partitionkey'];
  if (h === undefined) return undefined;
  try { return JSON.parse(h)[0]; } catch (e) { return null; }
}

function cosmos(req, res, parts, body) {
  const [, dbName, , coll, , id] = parts;
  if (parts.length < 5 || parts.length > 6 || parts[0] !== 'dbs' || parts[2] !== 'colls' || parts[4] !== 'docs')
    return cosmosError(res, 404, 'NotFound', 'Resource Not Found');
  const db = state.cosmos[dbName];
  const link = id === undefined ? `dbs/${dbName}/colls/${coll}` : `dbs/${dbName}/colls/${coll}/docs/${id}`;
  if (!db || !authorized(req, db.key, link))
    return cosmosError(res, 401, 'Unauthorized', 'The input authorization token can\'t serve the request.');
  if (coll === 'Licenses') return cosmosError(res, 403, 'Forbidden', 'This licence server issues no licences.');
  const docs = db.colls[coll];
  if (!docs) return cosmosError(res, 404, 'NotFound', 'Resource Not Found');
  const pk = partitionKey(req);
  if (req.method === 'GET' && id === undefined) {
    return send(res, 200, { _rid: dbName, Documents: [...docs.values()], _count: docs.size });
  }
  if (req.method === 'GET') {
    const doc = docs.get(id);
    return doc && (pk === undefined || pk === id) ? send(res, 200, doc) : cosmosError(res, 404, 'NotFound', 'Resource Not Found');
  }
  if (req.method === 'POST' && id === undefined) {
    let doc;
    try { doc = JSON.parse(body); } catch (e) { return cosmosError(res, 400, 'BadRequest', 'Invalid JSON'); }
    if (!doc || typeof doc.id !== 'string' || !doc.id) return cosmosError(res, 400, 'BadRequest', 'The document has no id.');
    if (pk !== doc.id) return cosmosError(res, 400, 'BadRequest', 'PartitionKey extracted from document doesn\'t match the one specified in the header.');
    const exists = docs.has(doc.id);
    if (exists && req.headers['x-ms-documentdb-is-upsert'] !== 'true')
      return cosmosError(res, 409, 'Conflict', 'Entity with the specified id already exists in the system.');
    docs.set(doc.id, system(doc));
    return send(res, exists ? 200 : 201, docs.get(doc.id));
  }
  if (req.method === 'PATCH' && id !== undefined) {
    const doc = docs.get(id);
    if (!doc || pk !== id) return cosmosError(res, 404, 'NotFound', 'Resource Not Found');
    let patch;
    try { patch = JSON.parse(body); } catch (e) { return cosmosError(res, 400, 'BadRequest', 'Invalid JSON'); }
    if (!patch || !Array.isArray(patch.operations) || patch.operations.length === 0)
      return cosmosError(res, 400, 'BadRequest', 'The request body must be {"operations": [...]}.');
    const updated = JSON.parse(JSON.stringify(doc));
    for (const op of patch.operations) {
      const path = typeof op.path === 'string' ? op.path.split('/').slice(1) : [];
      if (op.op !== 'set' || path.length === 0 || path.some(p => p === '')) return cosmosError(res, 400, 'BadRequest', `Unsupported operation ${JSON.stringify(op)}`);
      let target = updated;
      for (const p of path.slice(0, -1)) {
        if (target[p] === null || typeof target[p] !== 'object') return cosmosError(res, 400, 'BadRequest', `Path ${op.path} does not exist.`);
        target = target[p];
      }
      target[path[path.length - 1]] = op.value;
    }
    if (updated.id !== id) return cosmosError(res, 400, 'BadRequest', 'The id cannot be changed.');
    docs.set(id, system(updated));
    return send(res, 200, docs.get(id));
  }
  cosmosError(res, 405, 'MethodNotAllowed', `${req.method} is not supported here.`);
}

function connectorById(id) {
  for (const db of Object.values(state.cosmos)) {
    const m = db.colls.ApiConnectors;
    if (m && m.has(id)) return { docs: m, doc: m.get(id) };
  }
  return null;
}

function connectorLike(c) {
  if (c && c.id) return connectorById(c.id);
  const ids = JSON.stringify(((c && c.ApiCalls) || []).map(a => a.id).sort());
  if (ids === '[]') return null;
  for (const db of Object.values(state.cosmos)) {
    for (const doc of (db.colls.ApiConnectors || new Map()).values())
      if (JSON.stringify((doc.ApiCalls || []).map(a => a.id).sort()) === ids) return { docs: db.colls.ApiConnectors, doc };
  }
  return null;
}

// ---------------------------------------------------------------- table functions
function now() { return new Date().toISOString().slice(0, 19).replace('T', ' '); }

function insert(table, entity, newKey) {
  const list = state.functions.tables[table] = state.functions.tables[table] || [];
  const row = { ...entity };
  if (newKey) row.RowKey = list.reduce((m, r) => Math.max(m, Number(r.RowKey) || 0), 0) + 1;
  if (row.RTStatus == null) row.RTStatus = 'Open';
  if (row.RTTime == null) row.RTTime = now();
  list.push(row);
  return row;
}

function findRow(table, rowKey) {
  return (state.functions.tables[table] || []).find(r => String(r.RowKey) === String(rowKey));
}

function close(row) { row.RTStatus = 'Closed'; row.RTTime = now(); }

const MONTHS = { jan: 0, feb: 1, mar: 2, apr: 3, may: 4, jun: 5, jul: 6, aug: 7, sep: 8, oct: 9, nov: 10, dec: 11 };

// The date texts the app stores and sends: ISO / "yyyy-MM-dd HH:mm:ss" (UTC), "MM/dd/yyyy hh:mm:ss a" (UTC),
// "dd MMM yyyy HH:mm:ss" (Helper.getGMTTime, UTC), Date.toString() and Gson's default Date text.
function toTime(v) {
  if (typeof v !== 'string') return NaN;
  const s = v.replace(/[\u202f\u00a0]/g, ' ').trim();
  let m;
  if ((m = /^(\d{4})-(\d\d)-(\d\d)(?:[ T](\d\d):(\d\d)(?::(\d\d)(?:\.(\d+))?)?)?Z?$/.exec(s)))
    return Date.UTC(+m[1], m[2] - 1, +m[3], +(m[4] || 0), +(m[5] || 0), +(m[6] || 0), +((m[7] || '0') + '00').slice(0, 3));
  if ((m = /^(\d\d)\/(\d\d)\/(\d{4}) (\d\d):(\d\d):(\d\d) ([AP]M)$/i.exec(s)))
    return Date.UTC(+m[3], m[1] - 1, +m[2], (+m[4] % 12) + (/p/i.test(m[7]) ? 12 : 0), +m[5], +m[6]);
  if ((m = /^(\d{1,2}) ([A-Za-z]{3}) (\d{4}) (\d\d):(\d\d):(\d\d)$/.exec(s)) && m[2].toLowerCase() in MONTHS)
    return Date.UTC(+m[3], MONTHS[m[2].toLowerCase()], +m[1], +m[4], +m[5], +m[6]);
  if (/[A-Za-z]{3}/.test(s) && /\d{1,2}:\d\d/.test(s)) return Date.parse(s.replace(/,/g, ''));
  return NaN;
}

function toNumber(v) {
  if (typeof v === 'number') return v;
  return typeof v === 'string' && /^\s*-?\d+(\.\d+)?\s*$/.test(v) ? Number(v) : NaN;
}

// Orders two non-null values: numbers as numbers, dates as instants, the rest as text.
function compare(a, b) {
  const na = toNumber(a), nb = toNumber(b);
  if (!isNaN(na) && !isNaN(nb)) return na - nb;
  const ta = toTime(a), tb = toTime(b);
  if (!isNaN(ta) && !isNaN(tb)) return ta - tb;
  const sa = String(a), sb = String(b);
  return sa < sb ? -1 : sa > sb ? 1 : 0;
}

function empty(v) { return v === null || v === undefined || v === ''; }

function test(row, column, op, value) {
  const x = row[column] === undefined ? null : row[column];
  const isColumn = typeof value === 'string' && value.startsWith(PREFIX);
  const v = isColumn ? row[value.slice(PREFIX.length)] : (value === '' ? null : value);
  const text = s => String(s).toLowerCase();
  switch (op) {
    case 'CONTAINS': return !empty(x) && v != null && text(x).includes(text(v));
    case 'NOT CONTAINS': return x != null && v != null && !text(x).includes(text(v));
    case 'STARTS WITH': return x != null && v != null && text(x).startsWith(text(v));
    case 'ENDS WITH': return x != null && v != null && text(x).endsWith(text(v));
    case 'IS EMPTY': return empty(x);
    case 'IS NOT EMPTY': return !empty(x);
  }
  if (!['=', '<>', '<', '>', '<=', '>='].includes(op)) throw new Error(`Unknown operator ${op}`);
  if (isColumn) { if (x == null || v == null) return false; }
  else if (v == null) {
    if (op === '=') return empty(x);
    if (op === '<>') return x != null;
    return false;
  }
  if (x == null) return op === '<>';
  const c = compare(x, v);
  return { '=': c === 0, '<>': c !== 0, '<': c < 0, '>': c > 0, '<=': c <= 0, '>=': c >= 0 }[op];
}

function matches(row, q) {
  const cols = q.filterColumns || [];
  let any = false, all = true;
  for (let i = 0; i < cols.length; i++) {
    const op = (q.filterOperands || [])[i];
    if (i > 0 && op === 'Or') { any = any || all; all = true; }
    all = all && test(row, cols[i], (q.filterOps || [])[i], (q.filterValues || [])[i]);
  }
  return cols.length === 0 || any || all;
}

function query(rows, q) {
  let out = rows.filter(r => matches(r, q));
  for (const s of [...(q.sorting || [])].reverse()) {
    out = out.slice().sort((a, b) => {
      const x = a[s.Field] == null ? null : a[s.Field], y = b[s.Field] == null ? null : b[s.Field];
      const c = x === y ? 0 : x == null ? -1 : y == null ? 1 : compare(x, y);
      return s.Ascending ? c : -c;
    });
  }
  if (q.select && q.select.length) out = out.map(r => Object.fromEntries(q.select.map(c => [c, r[c] === undefined ? null : r[c]])));
  if (q.isUnique) {
    const seen = new Set();
    out = out.filter(r => { const k = JSON.stringify(r); return !seen.has(k) && seen.add(k); });
  }
  if (q.pageSize > 0) out = out.slice(Math.max(0, q.pageOffset || 0), Math.max(0, q.pageOffset || 0) + q.pageSize);
  if (q.limit > 0) out = out.slice(0, q.limit);
  return out;
}

// ---------------------------------------------------------------- outbound calls for the API connector functions
function lookup(hostname, options, cb) {
  const ip = hosts[hostname.toLowerCase()];
  if (!ip) return dns.lookup(hostname, options, cb);
  options.all ? cb(null, [{ address: ip, family: 4 }]) : cb(null, ip, 4);
}

function call(url, method, headers, body) {
  return new Promise((resolve, reject) => {
    const u = new URL(url);
    const req = (u.protocol === 'https:' ? https : http).request(u, { method, headers, lookup, ca, timeout: 30000 }, res => {
      const chunks = [];
      res.on('data', c => chunks.push(c));
      res.on('end', () => resolve({ status: res.statusCode, body: Buffer.concat(chunks).toString('utf8') }));
    });
    req.on('timeout', () => req.destroy(new Error('timeout')));
    req.on('error', reject);
    if (body != null) req.write(body);
    req.end();
  });
}

function enc(s) { return encodeURIComponent(s).replace(/[!'()*]/g, c => '%' + c.charCodeAt(0).toString(16).toUpperCase()); }

function expiresAt(seconds) { return new Date(Date.now() + seconds * 1000).toISOString().slice(0, 19) + '.0000000Z'; }

function expired(p) {
  return !p || empty(p.AccessToken) || empty(p.ExpiresAt) || !(Date.parse(p.ExpiresAt) > Date.now());
}

async function refreshToken(connector) {
  const p = connector.Oauth2Params || {};
  const form = {};
  switch (connector.AuthType) {
    case 3: case 4: form.grant_type = 'refresh_token'; form.refresh_token = p.RefreshToken; break;
    case 5: form.grant_type = 'password'; form.username = p.Username; form.password = p.Password; break;
    case 6: form.grant_type = 'client_credentials'; break;
    case 7: {
      form.grant_type = 'client_credentials';
      const b64 = o => Buffer.from(JSON.stringify(o)).toString('base64url');
      const t = Math.floor(Date.now() / 1000);
      const unsigned = b64({ alg: 'RS256', typ: 'JWT' }) + '.' + b64({ iss: p.ClientId, sub: p.ClientId, aud: p.TokenUrl, jti: crypto.randomUUID(), iat: t, exp: t + 300 });
      form.client_assertion_type = 'urn:ietf:params:oauth:client-assertion-type:jwt-bearer';
      form.client_assertion = unsigned + '.' + crypto.sign('sha256', Buffer.from(unsigned), p.PrivateKey).toString('base64url');
      break;
    }
    default: throw new Error('The connector does not use OAuth 2.');
  }
  if (p.ClientId) form.client_id = p.ClientId;
  if (p.ClientSecret && connector.AuthType !== 7) form.client_secret = p.ClientSecret;
  if (p.Scope) form.scope = p.Scope;
  const body = Object.entries(form).filter(([, v]) => v != null).map(([k, v]) => `${enc(k)}=${enc(v)}`).join('&');
  const r = await call(p.TokenUrl, 'POST', { 'Content-Type': 'application/x-www-form-urlencoded', Accept: 'application/json' }, body);
  const token = JSON.parse(r.body);
  if (r.status < 200 || r.status > 299 || !token.access_token) throw new Error(`Token endpoint answered ${r.status}: ${r.body}`);
  p.AccessToken = token.access_token;
  if (token.refresh_token) p.RefreshToken = token.refresh_token;
  p.ExpiresAt = expiresAt(token.expires_in || 3600);
  connector.Oauth2Params = p;
  return connector;
}

function oauth1Header(p, url, method) {
  const u = new URL(url);
  const oauth = { oauth_consumer_key: p.ConsumerKey, oauth_nonce: crypto.randomBytes(16).toString('hex'),
    oauth_signature_method: ['HMAC-SHA1', 'HMAC-SHA256', 'HMAC-SHA512', 'RSA-SHA1', 'RSA-SHA256', 'RSA-SHA512', 'PLAINTEXT'][p.SignatureMethod] || 'HMAC-SHA1',
    oauth_timestamp: String(Math.floor(Date.now() / 1000)), oauth_version: '1.0' };
  if (p.AccessToken) oauth.oauth_token = p.AccessToken;
  const params = [...u.searchParams.entries(), ...Object.entries(oauth)].map(([k, v]) => [enc(k), enc(v)]).sort((a, b) => a[0] < b[0] ? -1 : a[0] > b[0] ? 1 : a[1] < b[1] ? -1 : a[1] > b[1] ? 1 : 0);
  const base = [method.toUpperCase(), enc(u.origin + u.pathname), enc(params.map(([k, v]) => `${k}=${v}`).join('&'))].join('&');
  const key = `${enc(p.ConsumerSecret || '')}&${enc(p.TokenSecret || '')}`;
  const [kind, hash] = oauth.oauth_signature_method.split('-');
  oauth.oauth_signature = kind === 'PLAINTEXT' ? key : kind === 'HMAC'
    ? crypto.createHmac(hash.toLowerCase(), key).update(base).digest('base64')
    : crypto.sign(hash.toLowerCase(), Buffer.from(base), p.PrivateKey).toString('base64');
  return 'OAuth ' + Object.entries(oauth).map(([k, v]) => `${enc(k)}="${enc(v)}"`).join(', ');
}

// Builds and sends the connector's call the way WebInterface.makeApiCall does on the device.
async function runApiCall(connector, apiCall, values) {
  let endpoint = apiCall.Endpoint;
  for (const p of apiCall.UrlParameters || []) {
    const v = p.Dynamic && p.Key in values ? values[p.Key] : p.Value;
    endpoint = endpoint.split(`[${p.Key}]`).join(enc(v == null ? '' : v));
  }
  const params = [...(connector.SharedParameters || []), ...(apiCall.QueryParameters || [])];
  params.forEach((p, i) => {
    let v = p.Value;
    if (p.Dynamic) {
      const d = empty(values[p.DynamicKey]) ? p.DefaultValue : values[p.DynamicKey];
      v = p.Value.split(`<$${p.DynamicKey}$>`).join(d);
    }
    endpoint += (!apiCall.Endpoint.includes('?') && i === 0 ? '?' : '&') + enc(p.Key) + '=' + enc(v == null ? '' : v);
  });
  const headers = {};
  let contentType = '';
  for (const list of [connector.SharedHeaders, apiCall.Headers]) {
    let listType = '';
    for (const h of list || []) {
      if (h.Key == null || h.Value == null) continue;
      let v = h.Value;
      if (h.Dynamic) v = v.split(`<$${h.DynamicKey}$>`).join(empty(values[h.DynamicKey]) ? h.DynamicValue : values[h.DynamicKey]);
      if (h.Key === 'Content-Type') listType = v;
      headers[h.Key] = v;
    }
    if (listType) contentType = listType;
  }
  const method = ['GET', 'POST', 'PUT', 'PATCH', 'DELETE'][apiCall.HttpType] || 'GET';
  let body = null;
  if (apiCall.HttpType !== 0) {
    if (apiCall.BodyType === 1) {
      body = (apiCall.QueryParameters || []).map(p => `${enc(p.Key)}=${enc(p.Value == null ? '' : p.Value)}`).join('&');
      headers['Content-Type'] = 'application/x-www-form-urlencoded';
    } else {
      body = apiCall.Body || '';
      for (const p of apiCall.DynamicBodyValues || []) body = body.split(`<$${p.Key}$>`).join(p.Key in values ? values[p.Key] : (p.Value || ''));
      const t = body.trim();
      headers['Content-Type'] = contentType ? `${contentType}; charset=utf-8`
        : /^[[{]/.test(t) ? 'application/json; charset=utf-8' : t.startsWith('<') ? 'application/xml; charset=utf-8' : 'text/plain; charset=utf-8';
    }
  }
  const p = connector;
  if (p.AuthType === 1 && p.BasicAuthParams)
    headers.Authorization = 'Basic ' + Buffer.from(`${p.BasicAuthParams.Username}:${p.BasicAuthParams.Password}`).toString('base64');
  else if (p.AuthType === 2 && p.Oauth1Params) headers.Authorization = oauth1Header(p.Oauth1Params, endpoint, method);
  else if (p.AuthType >= 3 && p.AuthType <= 7) headers.Authorization = 'Bearer ' + p.Oauth2Params.AccessToken;
  return call(endpoint, method, headers, body);
}

async function functions(req, res, name, q, body) {
  if (!state.functions.key || q.get('code') !== state.functions.key) return send(res, 401, 'Unauthorized');
  const table = q.get('table');
  const rows = state.functions.tables[table];
  const json = () => JSON.parse(body);
  const users = () => (state.functions.tables.DCWorks_Users || []).filter(u => u.RTStatus === 'Open');
  const needs = (method, tableNeeded) => {
    if (req.method !== method) { send(res, 405, `${name} takes ${method}`); return false; }
    if (tableNeeded && !rows) { send(res, 404, `Table ${table} not found`); return false; }
    return true;
  };
  switch (name) {
    case 'AuthDeviceUser': {
      if (!needs('GET', false)) return;
      const user = users().find(u => u.Username === q.get('username'));
      return user ? send(res, 200, user) : send(res, 404, 'User not found');
    }
    case 'GetDeviceUsers':
      return needs('GET', false) && send(res, 200, users());
    case 'GetTableEntities':
      return needs('POST', true) && send(res, 200, query(rows, json()));
    case 'AddTableEntity':
      if (!needs('POST', false)) return;
      return table ? send(res, 200, insert(table, { ...json(), RTTime: null }, true)) : send(res, 400, 'table is missing');
    case 'UpdateTableEntity': case 'UpdateTableEntityFields': {
      if (!needs('PUT', true)) return;
      const b = json(), record = name === 'UpdateTableEntity' ? b : b.Record;
      const row = record && findRow(table, record.RowKey);
      if (!row) return send(res, 404, 'Entity not found');
      const fields = name === 'UpdateTableEntity' ? Object.keys(record) : b.FieldsToUpdate || [];
      for (const f of fields) if (f !== 'RowKey' && f !== 'RTTime' && record[f] !== undefined) row[f] = record[f];
      if (row.RTStatus == null) row.RTStatus = 'Open';
      row.RTTime = now();
      return send(res, 200, row);
    }
    case 'DeleteTableEntity': {
      if (!needs('DELETE', true)) return;
      const row = findRow(table, q.get('id'));
      if (!row) return send(res, 404, 'Entity not found');
      close(row);
      return send(res, 200, row);
    }
    case 'DeleteRowKeys': {
      if (!needs('POST', true)) return;
      const closed = json().map(k => findRow(table, k)).filter(Boolean);
      closed.forEach(close);
      return send(res, 200, { deleted: closed.length });
    }
    case 'DeleteTableEntities': {
      if (!needs('POST', true)) return;
      const closed = query(rows, { ...json(), select: null, isUnique: false });
      closed.forEach(close);
      return send(res, 200, { deleted: closed.length });
    }
    case 'UpdateOauth2Token': {
      if (!needs('POST', false)) return;
      const found = connectorLike(json());
      if (!found) return send(res, 404, 'Connector not found');
      const updated = await refreshToken(JSON.parse(JSON.stringify(found.doc)));
      found.docs.set(updated.id, system(updated));
      return send(res, 200, found.docs.get(updated.id));
    }
    case 'MakeApiCall': {
      if (!needs('POST', false)) return;
      const found = connectorById(q.get('api'));
      const apiCall = found && (found.doc.ApiCalls || []).find(c => c.id === q.get('call'));
      if (!apiCall) return send(res, 404, 'Connector or call not found');
      try {
        let connector = found.doc;
        if (connector.AuthType >= 3 && connector.AuthType <= 7 && expired(connector.Oauth2Params)) {
          connector = await refreshToken(JSON.parse(JSON.stringify(connector)));
          found.docs.set(connector.id, system(connector));
        }
        const r = await runApiCall(connector, apiCall, (body && JSON.parse(body)) || {});
        return send(res, 200, { Success: r.status >= 200 && r.status < 300, Exception: false, ReturnContent: r.body, StatusCode: r.status });
      } catch (e) {
        return send(res, 200, { Success: false, Exception: true, ReturnContent: e.message, StatusCode: 0 });
      }
    }
  }
  send(res, 404, `Function ${name} not found`);
}

// ---------------------------------------------------------------- server
function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json' });
  res.end(text);
  return true;
}

async function handle(req, res, body) {
  const u = new URL(req.url, 'https://localhost');
  const parts = u.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (parts[0] === '__standin') {
    if (parts[1] === 'reset' && req.method === 'POST') { reset(); return send(res, 200, {}); }
    if (parts[1] === 'seed' && req.method === 'POST') { seed(JSON.parse(body)); return send(res, 200, {}); }
    if (parts[1] === 'dump' && req.method === 'GET') return send(res, 200, dump());
    return send(res, 404, 'Unknown admin path');
  }
  if (parts[0] === 'dbs') return cosmos(req, res, parts, body);
  if (parts[0] === 'api' && parts.length === 2) return functions(req, res, parts[1], u.searchParams, body);
  send(res, 404, 'Not found');
}

const parent = process.ppid; // ends when the process that started it is gone
setInterval(() => process.ppid !== parent && process.exit(0), 1000).unref();
reset();
if (args.seed) seed(JSON.parse(fs.readFileSync(args.seed, 'utf8')));
https.createServer({ pfx: fs.readFileSync(args.pfx), passphrase: args.pwd }, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')).catch(e => {
    if (!res.headersSent) send(res, e instanceof SyntaxError ? 400 : 500, e.message);
  }));
}).listen(+(args.port || 443), args.host || '127.0.0.1', () => console.log(`cloud stand-in listening on ${args.host || '127.0.0.1'}:${args.port || 443}`));
