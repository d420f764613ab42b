// First Response's back end on this machine: parse-server on PostgreSQL, files on disk under
// files/. It replaces Parse's hosted service. Two stand-ins live here too: the mail service and the
// push service (GCM), each writing what it would send to a file in data/, one JSON line each.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const dataDir = path.join(__dirname, 'data');
const port = 1337;
const serverURL = `http://localhost:${port}/parse`;
const masterKey = process.env.PARSE_MASTER_KEY || 'firstresponse-master';
// The maintenance key may set createdAt: the tests use it to file a report in the past.
const maintenanceKey = process.env.PARSE_MAINTENANCE_KEY || 'firstresponse-maintenance';

function record(file, entry) {
  fs.appendFileSync(path.join(dataDir, file), JSON.stringify(entry) + '\n');
}

// Mail service stand-in: writes each verification and password-reset mail to data/mail.log.
const emailAdapter = {
  sendMail: ({ to, subject, text }) => record('mail.log', { to, subject, text }),
  sendVerificationEmail: ({ link, user, appName }) =>
    record('mail.log', { to: user.get('email'), subject: `Please verify your e-mail for ${appName}`, link }),
  sendPasswordResetEmail: ({ link, user, appName }) =>
    record('mail.log', { to: user.get('email'), subject: `Password Reset for ${appName}`, link }),
};

// Push service stand-in (GCM can't be had): writes each push and the installations it targets to
// data/push.log, and reports every one as transmitted.
const pushAdapter = {
  getValidPushTypes: () => ['android'],
  send(data, installations) {
    record('push.log', {
      data,
      installations: installations.map(({ objectId, installationId, deviceToken, channels }) =>
        ({ objectId, installationId, deviceToken, channels })),
    });
    return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
  },
};

async function main() {
  fs.mkdirSync(dataDir, { recursive: true });
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI,
    appId: 'firstresponse',
    clientKey: 'firstresponse-client',
    masterKey,
    maintenanceKey,
    serverURL,
    publicServerURL: serverURL,
    appName: 'First Response',
    filesAdapter: new FileSystemAdapter(),
    // Sign-up stores both pictures before the user exists.
    fileUpload: { enableForPublic: true },
    // The first report creates the Report class from the app.
    allowClientClassCreation: true,
    verifyUserEmails: true,
    emailAdapter,
    push: { adapter: pushAdapter },
  });
  await server.start();

  const app = express();
  // The app sends pushes from the client, which the hosted service allowed as an app setting;
  // parse-server asks for the master key on POST /push, so this one route gets it here.
  app.post('/parse/push', (req, res, next) => {
    req.headers['x-parse-master-key'] = masterKey;
    next();
  });
  app.use('/parse', server.app);
  app.listen(port, () => console.log(`parse-server on ${serverURL}`));
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
