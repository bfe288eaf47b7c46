// Parse Server for local development: mounted at /parse on 127.0.0.1, data in PostgreSQL.
'use strict';

const fs = require('fs');
const path = require('path');

// Parse Server's logs ("logs") and the files adapter ("files") go under the working
// directory, so work in run/ (set before parse-server is loaded: its logger starts then).
const runDir = path.join(__dirname, 'run');
fs.mkdirSync(runDir, { recursive: true });
process.chdir(runDir);

const { ParseServer } = require('parse-server');
const RecordingPushAdapter = require('./push-adapter');
const ensureSchema = require('./schema');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const pgPort = parseInt(process.env.PG_PORT || '54329', 10);
const serverURL = 'http://127.0.0.1:' + port + '/parse';

ParseServer.startApp({
  appId: 'alrotia',
  masterKey: process.env.PARSE_MASTER_KEY || 'alrotia-master-key', // local development key
  port: port,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: serverURL,
  publicServerURL: serverURL,
  databaseURI: 'postgres://alrotia:alrotia@127.0.0.1:' + pgPort + '/alrotia',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: { module: '@parse/fs-files-adapter' },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  verifyUserEmails: false,
  push: { adapter: new RecordingPushAdapter() },
}).then(function (parseServer) {
  // Express 5 hands a listen error (e.g. port in use) to the callback, which Parse Server ignores.
  if (!parseServer.server.listening) {
    console.error('Parse Server could not listen on 127.0.0.1:' + port + ' (port in use?)');
    process.exit(1);
  }
  return ensureSchema();
}).then(function () {
  // start.sh waits for this file: the server answers and its classes have their columns.
  fs.writeFileSync(path.join(runDir, 'parse.ready'), String(process.pid));
  console.log('Parse Server running at ' + serverURL);
}).catch(function (e) {
  console.error(e);
  process.exit(1);
});
