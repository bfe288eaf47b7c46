// Stand-in push adapter for Parse Server (it stands in for a real delivery adapter such as
// FCM/APNs). Push delivery services cannot be had on this machine, so this adapter only
// records each push it is handed: one JSON line per push in run/pushes.jsonl (env PUSH_LOG
// overrides the path), and reports every installation as transmitted so Parse Server marks
// the push as sent. Parse Server only hands it installations that have a deviceToken.
'use strict';

const fs = require('fs');
const path = require('path');

class RecordingPushAdapter {
  constructor(logFile) {
    this.logFile = logFile || process.env.PUSH_LOG || path.join(__dirname, 'run', 'pushes.jsonl');
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  async send(body, installations) {
    const line = {
      time: new Date().toISOString(),
      data: body.data,
      installations: installations.map(function (i) {
        return {
          installationId: i.installationId,
          deviceType: i.deviceType,
          deviceToken: i.deviceToken,
          user: i.user && i.user.objectId ? i.user.objectId : null,
        };
      }),
    };
    await fs.promises.mkdir(path.dirname(this.logFile), { recursive: true });
    await fs.promises.appendFile(this.logFile, JSON.stringify(line) + '\n');
    return installations.map(function (i) {
      return {
        device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
        transmitted: true,
      };
    });
  }
}

module.exports = RecordingPushAdapter;
