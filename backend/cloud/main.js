// Cloud Code functions called by the app.
'use strict';

// After the app saves its installation: stores the push token as deviceToken (clients
// cannot set deviceToken themselves) and links the installation to the signed-in user.
Parse.Cloud.define('SaveToken', async function (request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'SaveToken needs a signed-in user');
  }
  const deviceToken = request.params.deviceToken;
  if (typeof deviceToken !== 'string' || deviceToken === '') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'deviceToken must be a non-empty string');
  }
  if (!request.installationId) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'SaveToken needs the X-Parse-Installation-Id header');
  }
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('installationId', request.installationId);
  const installation = await query.first({ useMasterKey: true });
  if (!installation) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND,
      'No installation ' + request.installationId + ': save the installation before SaveToken');
  }
  installation.set('deviceToken', deviceToken);
  if (!installation.get('user')) {
    installation.set('user', request.user);
  }
  await installation.save(null, { useMasterKey: true });
  return 'OK';
});

// Sends a push to the installations of the given users (by objectId and/or qbUserID),
// except the sender's. Returns the number of users matched.
Parse.Cloud.define('SendPush', async function (request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'SendPush needs a signed-in user');
  }
  const params = request.params;
  if (typeof params.message !== 'string' || params.message === '') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'message must be a non-empty string');
  }
  const userIds = Array.isArray(params.userIds) ? params.userIds : [];
  const qbUserIds = Array.isArray(params.qbUserIds) ? params.qbUserIds : [];
  if (userIds.length === 0 && qbUserIds.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'userIds or qbUserIds is required');
  }

  const queries = [];
  if (userIds.length > 0) {
    queries.push(new Parse.Query(Parse.User).containedIn('objectId', userIds));
  }
  if (qbUserIds.length > 0) {
    queries.push(new Parse.Query(Parse.User).containedIn('qbUserID', qbUserIds));
  }
  const userQuery = queries.length === 1 ? queries[0] : Parse.Query.or.apply(null, queries);
  userQuery.notEqualTo('objectId', request.user.id);
  userQuery.limit(1000);
  const users = await userQuery.find({ useMasterKey: true });
  if (users.length === 0) {
    return 0;
  }

  const where = new Parse.Query(Parse.Installation);
  where.containedIn('user', users);
  const data = { alert: params.message, sender: request.user.id };
  if (params.type !== undefined) {
    data.type = params.type;
  }
  await Parse.Push.send({ where: where, data: data }, { useMasterKey: true });
  return users.length;
});
