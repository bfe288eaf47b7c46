// The app's classes and their columns. On PostgreSQL a column exists only once some row has
// written it, and a query naming a missing column (even in one branch of an $or) finds nothing,
// so the columns are made when the server starts. Clients may still add columns of their own.
'use strict';

const classes = {
  _User: {
    displayName: 'String', displayName_lower: 'String', usernameFix: 'String', UserInfo: 'String',
    Website: 'String', Location: 'String', language: 'String', facebookId: 'String',
    pushnotification: 'String', locationServices: 'String', firstLaunch: 'String', readreceipt: 'String',
    headerPictureMedium: 'File', profilePictureMedium: 'File', profilePictureSmall: 'File',
    qbUserID: 'Number', userAlreadyAutoFollowedFacebookFriends: 'Boolean',
  },
  Photo: {
    user: ['Pointer', '_User'], repost: ['Pointer', 'Photo'], text: 'String', type: 'String',
    location: 'String', image: 'File', thumbnail: 'File', file: 'File', videoThumbnail: 'File',
    popularPoints: 'Number',
  },
  Activity: {
    fromUser: ['Pointer', '_User'], toUser: ['Pointer', '_User'], photo: ['Pointer', 'Photo'],
    type: 'String', content: 'String',
  },
  Meeting: {
    user: ['Pointer', '_User'], title: 'String', description: 'String', place: 'String',
    limit: 'Number', start: 'Date', end: 'Date', location: 'GeoPoint', member: 'Array',
  },
  SensitiveData: {
    user: ['Pointer', '_User'], email: 'String', gender: 'String', birthday: 'String', pin: 'String',
  },
  _Installation: { user: ['Pointer', '_User'], Token: 'String' },
};

module.exports = async function ensureSchema() {
  for (const className of Object.keys(classes)) {
    const schema = new Parse.Schema(className);
    let existing = null;
    try {
      existing = (await schema.get()).fields;
    } catch (e) {
      if (e.code !== Parse.Error.INVALID_CLASS_NAME) {
        throw e;
      }
    }
    let changed = false;
    for (const [name, type] of Object.entries(classes[className])) {
      if (existing && existing[name]) {
        continue;
      }
      const [fieldType, targetClass] = Array.isArray(type) ? type : [type];
      schema.addField(name, fieldType, targetClass ? { targetClass } : {});
      changed = true;
    }
    if (!existing) {
      await schema.save();
    } else if (changed) {
      await schema.update();
    }
  }
};
