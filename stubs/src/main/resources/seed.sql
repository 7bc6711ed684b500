-- Seed data of the platform stand-in (apps, clouds, users, languages, time zones, orgs): none yet.
SELECT 1;
